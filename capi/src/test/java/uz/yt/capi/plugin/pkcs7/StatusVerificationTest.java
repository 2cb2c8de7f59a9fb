/*
 * Builds, once per class, a small EC certificate authority with three user certificates: one never
 * revoked, one revoked ten minutes before the run, and one revoked an hour after it. It also
 * starts a time-stamp server whose certificate comes from the same CA, loads a CRL through the crl
 * plugin, and runs an `openssl ocsp` responder that serves the same statuses from an index file.
 * The tests create and stamp PKCS#7 documents through the pkcs7 and tsaclient plugins. They then
 * check the signer view's flags and revocation time under offline (CRL) and online (OCSP) status.
 * setUp must finish before any test runs, and tearDown stops both servers.
 */
package uz.yt.capi.plugin.pkcs7;

import static org.junit.Assert.*;
import static uz.yt.capi.TestSupport.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.*;

import uz.yt.capi.plugin.crl.CrlPluginTest;
import uz.yt.stubs.tsa.TimeStampServer;

/** Time-stamped documents verified with certificate status from a CRL and from `openssl ocsp`. */
public class StatusVerificationTest {

    private static final byte[] DATA = "signed data".getBytes();
    /**
     * Truncated to whole seconds (1234567 ms becomes 1234000), because the index file's
     * yyMMddHHmmss times and the JSON dates keep no milliseconds; exact assertEquals on revocation
     * times depends on this.
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;
    /**
     * A time stamp taken during the run falls after REVOKED_BEFORE and before REVOKED_AFTER, which
     * is what separates the two revoked cases.
     */
    private static final Date REVOKED_BEFORE = new Date(NOW - 600000L), REVOKED_AFTER = new Date(NOW + 3600000L);
    private static TimeStampServer tsa;
    private static Process ocsp;
    /**
     * Plugin session ids created in setUp and shared by all tests.
     */
    private static String tsaUrl, tsid, crlId, goodId, beforeId, afterId;

    @BeforeClass
    public static void setUp() throws Exception {
        // The temporary directory holds the TSA keystore and the responder's CA files, index and
        // log.
        Path dir = Files.createTempDirectory("status");
        int port;
        // Binds a free port only to learn its number and closes it at once, so that openssl can
        // bind it later; the user certificates are built with a URL on that port before the
        // responder exists.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // All three users share one key pair; they differ by subject and certificate, and status
        // is looked up per certificate.
        KeyPair caKey = keyPair("EC");
        X509Certificate ca = certificate("CN=Status Test CA,O=Test", caKey.getPublic(), null, caKey.getPrivate(), true, null);
        ContentSigner caSigner = new JcaContentSignerBuilder("SHA256withECDSA").setProvider(PROVIDER).build(caKey.getPrivate());
        KeyPair userKey = keyPair("EC");
        X509Certificate[] users = new X509Certificate[3];
        String[] names = {"Good", "Revoked Before", "Revoked After"};
        for (int i = 0; i < 3; i++) {
            users[i] = certificate("CN=" + names[i] + ",O=Test", userKey.getPublic(), ca, caKey.getPrivate(), false, "http://127.0.0.1:" + port);
        }

        // the time-stamp server signs with a TSA certificate of the same CA
        KeyPair tsaKey = keyPair("EC");
        // Serial 1 is what attachesTimeStampTokenToSignerSignature expects as the token's signer
        // serial; the certificate is valid from an hour before NOW to a day after.
        JcaX509v3CertificateBuilder tsaBuilder = new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, new Date(NOW - 3600000L),
                new Date(NOW + 86400000L), new X500Principal("CN=Status Test TSA,O=Test"), tsaKey.getPublic());
        // Marked critical with the time-stamping purpose only, as a TSA certificate must be for
        // its tokens to validate.
        tsaBuilder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509Certificate tsaCert = new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(tsaBuilder.build(caSigner));
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        // The key entry holds the TSA certificate followed by the CA, under the same password that
        // is handed to TimeStampServer below.
        p12.setKeyEntry("tsa", tsaKey.getPrivate(), "secret".toCharArray(), new Certificate[]{tsaCert, ca});
        try (OutputStream out = Files.newOutputStream(dir.resolve("tsa.p12"))) {
            p12.store(out, "secret".toCharArray());
        }
        // Port 0 lets the server pick a free port, read back through getPort.
        tsa = new TimeStampServer(0, dir.resolve("tsa.p12").toString(), "secret".toCharArray());
        tsa.start();
        tsaUrl = "http://127.0.0.1:" + tsa.getPort() + "/";

        // openssl ocsp: the CA's files and its database
        Files.writeString(dir.resolve("ca.pem"), pem("CERTIFICATE", ca.getEncoded()));
        // getEncoded on a private key gives PKCS#8, which matches the unencrypted "PRIVATE KEY"
        // PEM label.
        Files.writeString(dir.resolve("ca.key"), pem("PRIVATE KEY", caKey.getPrivate().getEncoded()));
        // openssl reads index.txt.attr beside the index; this setting stops it from requiring
        // distinct subjects.
        Files.writeString(dir.resolve("index.txt.attr"), "unique_subject = no\n");
        // Written with the same states and times as the CRL below, so offline and online checks
        // see the same revocations.
        Files.writeString(dir.resolve("index.txt"), entry(users[0], null) + entry(users[1], REVOKED_BEFORE) + entry(users[2], REVOKED_AFTER));
        Path log = dir.resolve("ocsp.log");
        // The CA signs its own responses (it is both -rsigner and -CA); the relative file names
        // resolve in dir, and all output goes to the log that the wait loop below reads.
        ocsp = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-port", String.valueOf(port),
                "-rsigner", "ca.pem", "-rkey", "ca.key", "-CA", "ca.pem")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Polls at most 100 times every 100 ms, about 10 s, for the responder's "waiting" line,
        // then goes on whether or not it appeared.
        for (int i = 0; i < 100 && !Files.readString(log).contains("waiting"); i++) {
            Thread.sleep(100);
        }

        // thisUpdate is a minute before NOW and nextUpdate a day after; the good certificate has
        // no entry.
        JcaX509v2CRLBuilder crl = new JcaX509v2CRLBuilder(ca, new Date(NOW - 60000L));
        crl.setNextUpdate(new Date(NOW + 86400000L));
        crl.addCRLEntry(users[1].getSerialNumber(), REVOKED_BEFORE, CRLReason.keyCompromise);
        crl.addCRLEntry(users[2].getSerialNumber(), REVOKED_AFTER, CRLReason.keyCompromise);
        crlId = call("crl", "open_crl", b64(crl.build(caSigner).getEncoded())).get("crlId").getAsString();

        goodId = load("status-good", users[0], userKey);
        beforeId = load("status-before", users[1], userKey);
        afterId = load("status-after", users[2], userKey);
        // tsid is a trust store holding the CA and the good certificate, built by
        // CrlPluginTest.trustStore.
        tsid = CrlPluginTest.trustStore(ca, users[0]);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Destroying and then waiting for the openssl process ends it before the JVM exits.
        tsa.stop();
        ocsp.destroy();
        ocsp.waitFor();
    }

    private static String pem(String type, byte[] der) {
        // The regex puts a newline after each full 64-character group, so 130 characters become
        // lines of 64, 64 and 2.
        return "-----BEGIN " + type + "-----\n" + b64(der).replaceAll("(.{64})", "$1\n") + "\n-----END " + type + "-----\n";
    }

    /**
     * Builds one openssl CA index line, tab-separated: V or R, the expiry in UTC, the revocation
     * time (empty for V), the serial in uppercase hex, "unknown", and the subject in slash form.
     */
    private static String entry(X509Certificate certificate, Date revoked) {
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String serial = certificate.getSerialNumber().toString(16).toUpperCase();
        return (revoked == null ? "V" : "R") + "\t" + utc.format(certificate.getNotAfter()) + "\t"
                + (revoked == null ? "" : utc.format(revoked)) + "\t" + (serial.length() % 2 == 0 ? "" : "0") + serial
                + "\tunknown\t/" + certificate.getSubjectX500Principal().getName().replace(',', '/') + "\n";
    }

    /**
     * Writes the DER certificate and PKCS#8 key to HOME as name.cer and name.prk, then has the
     * certkey plugin load them by name and hex serial, and returns the keyId.
     */
    private static String load(String name, X509Certificate certificate, KeyPair key) throws Exception {
        Files.write(HOME.toPath().resolve(name + ".cer"), certificate.getEncoded());
        Files.write(HOME.toPath().resolve(name + ".prk"), key.getPrivate().getEncoded());
        return call("certkey", "load_key", HOME.getAbsolutePath(), "", name, certificate.getSerialNumber().toString(16))
                .get("keyId").getAsString();
    }

    private static String b64(byte[] data) {
        return Base64.toBase64String(data);
    }

    private static JsonObject success(JsonObject answer) {
        // On failure the whole answer becomes the assertion message; the answer is returned for
        // chaining.
        assertTrue(answer.toString(), answer.get("success").getAsBoolean());
        return answer;
    }

    private static JsonObject create(String keyId, boolean detached) throws Exception {
        // DATA is always the signed content; "yes" asks for a detached signature.
        return success(call("pkcs7", "create_pkcs7", b64(DATA), keyId, detached ? "yes" : "no"));
    }

    private static String token(String name, String argument) throws Exception {
        return success(call("tsaclient", name, argument, tsaUrl)).get("timestamp_token_64").getAsString();
    }

    /**
     * Stamps the signature value (signature_hex), not DATA, and attaches the token to the signer
     * with the returned serial; returns the stamped document in base64.
     */
    private static String stamped(String keyId, boolean detached) throws Exception {
        JsonObject created = create(keyId, detached);
        return success(call("pkcs7", "attach_timestamp_token_pkcs7", created.get("pkcs7_64").getAsString(),
                created.get("signer_serial_number").getAsString(),
                token("get_timestamp_token_for_signature", created.get("signature_hex").getAsString()))).get("pkcs7_64").getAsString();
    }

    private static JsonObject signer(JsonObject answer) {
        // Every document in these tests has exactly one signer, so the first entry is the one
        // under test.
        return success(answer).getAsJsonObject("pkcs7Info").getAsJsonArray("signers").get(0).getAsJsonObject();
    }

    private static boolean flag(JsonObject view, String name) {
        return view.get(name).getAsBoolean();
    }

    private static Date revocationTime(JsonObject signer) {
        // Gson parses the JSON date back into a Date; whole-second revocation times compare equal
        // after this round trip.
        return new Gson().fromJson(signer.getAsJsonObject("revokedStatusInfo").get("revocationTime"), Date.class);
    }

    @Test
    public void attachesTimeStampTokenToSignerSignature() throws Exception {
        // The info call is given no trust store or status source, so only signature and token
        // checks are asserted.
        JsonObject signer = signer(call("pkcs7", "get_pkcs7_attached_info", stamped(goodId, false), ""));
        assertTrue(flag(signer, "verified"));
        JsonObject timeStamp = signer.getAsJsonObject("timeStampInfo");
        assertTrue(signer.toString(), timeStamp != null && flag(timeStamp, "verified") && flag(timeStamp, "digestVerified"));
        assertEquals("1", timeStamp.get("signerSerialNumber").getAsString()); // the TSA certificate
    }

    @Test
    public void offlineSignatureIsValidAtSigningTimeUnlessRevokedBeforeTimeStamp() throws Exception {
        // The good certificate has no CRL entry, so it is valid at the stamped time and no
        // revokedStatusInfo is reported.
        JsonObject good = signer(call("pkcs7", "verify_pkcs7_attached_crl", stamped(goodId, false), tsid, crlId));
        assertTrue(flag(good, "verified") && flag(good, "certificateVerified") && flag(good, "certificateValidAtSigningTime"));
        assertNull(good.get("revokedStatusInfo"));
        JsonObject timeStamp = good.getAsJsonObject("timeStampInfo");
        assertTrue(flag(timeStamp, "verified") && flag(timeStamp, "digestVerified") && flag(timeStamp, "certificateVerified"));
        assertTrue(flag(timeStamp, "certificateValidAtSigningTime"));

        // Revoked ten minutes before the stamp: the signature itself still verifies, but the
        // certificate was not valid when it was stamped.
        JsonObject revoked = signer(call("pkcs7", "verify_pkcs7_detached_crl", b64(DATA), stamped(beforeId, true), tsid, crlId));
        assertTrue(flag(revoked, "verified"));
        assertFalse(flag(revoked, "certificateValidAtSigningTime"));
        assertEquals(REVOKED_BEFORE, revocationTime(revoked));
    }

    @Test
    public void onlineStatusComesFromOcspResponder() throws Exception {
        // With an empty last argument the status comes from the OCSP responder; statusUpdatedAt is
        // reported only for that online status.
        JsonObject good = signer(call("pkcs7", "verify_pkcs7_attached", stamped(goodId, false), tsid, ""));
        assertTrue(good.toString(), flag(good, "certificateValidAtSigningTime"));
        assertNotNull(good.get("statusUpdatedAt"));
        assertNull(good.get("revokedStatusInfo"));

        // The last argument here is a loaded key's id; refusesUnknownAndMismatchedIds shows an
        // unknown id there is refused.
        JsonObject revoked = signer(call("pkcs7", "verify_pkcs7_detached", b64(DATA), stamped(beforeId, true), tsid, goodId));
        assertTrue(flag(revoked, "verified"));
        assertFalse(flag(revoked, "certificateValidAtSigningTime"));
        assertEquals(REVOKED_BEFORE, revocationTime(revoked));
    }

    @Test
    public void offlineStatusWithoutVerifiedTimeStampIsTheStatusNow() throws Exception {
        // With no token, status is taken as of now: the good certificate passes and the one
        // revoked ten minutes ago fails.
        String plain = create(goodId, false).get("pkcs7_64").getAsString();
        assertTrue(flag(signer(call("pkcs7", "verify_pkcs7_attached_crl", plain, tsid, crlId)), "certificateValidAtSigningTime"));
        plain = create(beforeId, true).get("pkcs7_64").getAsString();
        assertFalse(flag(signer(call("pkcs7", "verify_pkcs7_detached_crl", b64(DATA), plain, tsid, crlId)), "certificateValidAtSigningTime"));

        // a token of an untrusted TSA (and without a TSA name) dated before the revocation
        JsonObject created = create(beforeId, false);
        // The token is from TestSupport's own signer, not the CA's TSA, and is dated a minute
        // before the revocation.
        String token = b64(timeStampToken(Hex.decode(created.get("signature_hex").getAsString()),
                new Date(REVOKED_BEFORE.getTime() - 60000L)).getEncoded());
        String stamped = success(call("pkcs7", "attach_timestamp_token_pkcs7", created.get("pkcs7_64").getAsString(),
                created.get("signer_serial_number").getAsString(), token)).get("pkcs7_64").getAsString();
        JsonObject signer = signer(call("pkcs7", "verify_pkcs7_attached_crl", stamped, tsid, crlId));
        // An unverified TSA certificate means the token's earlier time is not used, so the
        // revocation counts as already in force.
        assertFalse(flag(signer.getAsJsonObject("timeStampInfo"), "certificateVerified"));
        assertFalse(flag(signer, "certificateValidAtSigningTime"));
        assertEquals(REVOKED_BEFORE, revocationTime(signer));
    }

    @Test
    public void revocationAfterTimeStampKeepsSignatureValid() throws Exception {
        // Revoked an hour after the stamp: the CRL entry lies after the signing time, and OCSP
        // reports it as revoked at REVOKED_AFTER, yet both keep the signature valid.
        String document = stamped(afterId, false);
        JsonObject offline = signer(call("pkcs7", "verify_pkcs7_attached_crl", document, tsid, crlId));
        assertTrue(flag(offline, "certificateValidAtSigningTime"));
        JsonObject online = signer(call("pkcs7", "verify_pkcs7_attached", document, tsid, goodId));
        assertTrue(flag(online, "certificateValidAtSigningTime"));
        assertEquals(REVOKED_AFTER, revocationTime(online));
    }

    @Test
    public void tokenMustBeOnSignerSignature() throws Exception {
        JsonObject created = create(goodId, false);
        String pkcs7 = created.get("pkcs7_64").getAsString();
        // A token over other data, whose imprint cannot match this signature.
        String otherToken = token("get_timestamp_token_for_data", b64("other data".getBytes()));
        // The plugin refuses to attach a token whose imprint does not match the signature, and
        // refuses a serial that names no signer.
        assertEquals("TSPException", call("pkcs7", "attach_timestamp_token_pkcs7", pkcs7,
                created.get("signer_serial_number").getAsString(), otherToken).get("exception").getAsString());
        assertEquals("SignerNotFoundException",
                call("pkcs7", "attach_timestamp_token_pkcs7", pkcs7, "abc123", otherToken).get("exception").getAsString());

        // attached by hand, the verifier finds that the token's digest is not that of the signature
        CMSSignedData document = new CMSSignedData(Base64.decode(pkcs7));
        // Puts the mismatched token directly into the signer's unsigned attributes, bypassing the
        // plugin's check at attach time.
        SignerInformation signer = SignerInformation.replaceUnsignedAttributes(document.getSignerInfos().iterator().next(),
                new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                        new DERSet(new CMSSignedData(Base64.decode(otherToken)).toASN1Structure()))));
        String forged = b64(CMSSignedData.replaceSigners(document, new SignerInformationStore(signer)).getEncoded());
        JsonObject timeStamp = signer(call("pkcs7", "verify_pkcs7_attached_crl", forged, tsid, crlId)).getAsJsonObject("timeStampInfo");
        // The token's own signature is fine; only its imprint fails against the signer's
        // signature.
        assertTrue(flag(timeStamp, "verified"));
        assertFalse(flag(timeStamp, "digestVerified"));
    }

    @Test
    public void refusesUnknownAndMismatchedIds() throws Exception {
        // The document is never parsed, so any text serves while the ids are rejected.
        String document = "AAAA"; // the ids are checked first
        assertEquals("Хранилище доверенных сертификатов по идентификатору не найден",
                call("pkcs7", "verify_pkcs7_attached_crl", document, "no-such-id", crlId).get("message").getAsString());
        assertEquals("Несоответствующий CRL идентификатор",
                call("pkcs7", "verify_pkcs7_detached_crl", b64(DATA), document, tsid, tsid).get("message").getAsString());
        assertEquals("Ключ по идентификатору не найден",
                call("pkcs7", "verify_pkcs7_attached", document, tsid, "no-such-id").get("message").getAsString());
    }
}
