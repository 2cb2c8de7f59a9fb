/*
 * Tests the crl plugin: opening a CRL from Base64 or from a file loaded by fileio, reading its
 * fields, verifying its signature and issuer against a token trust store, and checking a
 * certificate's status at a date. setUp builds one EC CA and two certificates under it. It also
 * builds a CRL that revokes the first certificate and serial 7, and every test shares that CRL
 * through crlId and fileId. Dates travel as text in DF's seconds format, so all times derive from
 * NOW, cut to whole seconds. Failure cases compare the plugin's messages or exception class names.
 */
package uz.yt.capi.plugin.crl;

import static org.junit.Assert.*;
import static uz.yt.capi.TestSupport.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.*;

public class CrlPluginTest {

    /**
     * A seconds-resolution format, used both for the date sent to check_certificate and for the
     * dates the plugin returns.
     */
    private static final SimpleDateFormat DF = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    /**
     * Milliseconds are dropped, e.g. 1700000000123 becomes 1700000000000, so a date printed with
     * DF and read back equals the Date it came from.
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;
    /**
     * Revocation lies ten minutes and thisUpdate one minute before NOW, so at NOW the listed
     * certificate is already revoked.
     */
    private static final Date REVOKED_AT = new Date(NOW - 600000L), THIS_UPDATE = new Date(NOW - 60000L);
    private static KeyPair caKey;
    private static X509Certificate ca, listed, unlisted;
    private static X509CRLHolder crl;
    private static String crlId, fileId;

    @BeforeClass
    public static void setUp() throws Exception {
        caKey = keyPair("EC");
        // A self-signed CA; listed and unlisted are both issued by it on the same user key pair.
        ca = certificate("CN=CRL Test CA,O=Test", caKey.getPublic(), null, caKey.getPrivate(), true, null);
        KeyPair user = keyPair("EC");
        listed = certificate("CN=CRL Listed,O=Test", user.getPublic(), ca, caKey.getPrivate(), false, null);
        unlisted = certificate("CN=CRL Unlisted,O=Test", user.getPublic(), ca, caKey.getPrivate(), false, null);
        // Two entries, so get_crl_info reports size 2; serial 7 belongs to no certificate made
        // here.
        crl = crl(ca, caKey.getPrivate(), listed.getSerialNumber(), BigInteger.valueOf(7));
        crlId = open(crl);
        // The file is written under HOME and loaded through fileio, which gives the fileId that
        // open_crl_file takes.
        File file = new File(HOME, "crl-plugin-test.crl");
        Files.write(file.toPath(), crl.getEncoded());
        fileId = call("fileio", "load_file", file.getAbsolutePath()).get("fileId").getAsString();
    }

    /**
     * Builds a CRL naming issuer, signed with key using SHA256withECDSA, so key must be an EC key.
     * The key need not belong to issuer, which the verification tests use to make bad signatures.
     * Every serial gets REVOKED_AT and keyCompromise, and nextUpdate is one day after NOW.
     */
    static X509CRLHolder crl(X509Certificate issuer, PrivateKey key, BigInteger... revoked) throws Exception {
        JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(issuer, THIS_UPDATE);
        builder.setNextUpdate(new Date(NOW + 86400000L));
        for (BigInteger serial : revoked) {
            builder.addCRLEntry(serial, REVOKED_AT, CRLReason.keyCompromise);
        }
        return builder.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(PROVIDER).build(key));
    }

    static String open(X509CRLHolder crl) throws Exception {
        return call("crl", "open_crl", Base64.toBase64String(crl.getEncoded())).get("crlId").getAsString();
    }

    public static String b64(X509Certificate certificate) throws Exception {
        return Base64.toBase64String(certificate.getEncoded());
    }

    /** A trust store of the virtual token holding the root (storing asks for the INIT PIN). */
    public static String trustStore(X509Certificate root, X509Certificate user) throws Exception {
        // Uses the first token listed and loads it by its card UID.
        String card = call("ftjc", "list_tokens").getAsJsonArray("tokens").get(0).getAsJsonObject().get("cardUID").getAsString();
        String tokenId = call("ftjc", "load_key", card).get("tokenId").getAsString();
        // The password answer runs on its own thread while store_certificates waits for the PIN,
        // and is interrupted once the call returns.
        Thread pin = answerPassword("87654321", false);
        JsonObject stored = call("ftjc", "store_certificates", tokenId, b64(user), b64(root), b64(root));
        pin.interrupt();
        assertTrue(stored.toString(), stored.get("success").getAsBoolean());
        // verify_crl takes the id of this trust store opened on the token.
        return call("truststore-ftjc", "open_truststore", tokenId).get("tsId").getAsString();
    }

    private static JsonObject status(X509Certificate certificate, Date date) throws Exception {
        // A failed call fails the test here, so callers only ever see the status object.
        JsonObject answer = call("crl", "check_certificate", crlId, b64(certificate), DF.format(date));
        assertTrue(answer.toString(), answer.get("success").getAsBoolean());
        return answer.getAsJsonObject("status");
    }

    private static boolean valid(X509Certificate certificate, Date date) throws Exception {
        return status(certificate, date).get("statusValid").getAsBoolean();
    }

    private static String message(JsonObject answer) {
        assertFalse(answer.toString(), answer.get("success").getAsBoolean());
        return answer.get("message").getAsString();
    }

    @Test
    public void opensCrlFromBase64AndFileAndShowsItsInfo() throws Exception {
        JsonObject opened = call("crl", "open_crl", Base64.toBase64String(crl.getEncoded()));
        assertEquals("CRL", opened.get("type").getAsString());

        JsonObject fromFile = call("crl", "open_crl_file", fileId);
        assertEquals("CRL", fromFile.get("type").getAsString());
        // Opening the same bytes from the file gives a second, distinct id.
        assertNotEquals(opened.get("crlId").getAsString(), fromFile.get("crlId").getAsString());

        JsonObject info = call("crl", "get_crl_info", fromFile.get("crlId").getAsString()).getAsJsonObject("crl_info");
        assertEquals(ca.getSubjectDN().getName(), info.get("issuerDN").getAsString());
        assertEquals(DF.format(THIS_UPDATE), info.get("thisUpdate").getAsString());
        assertEquals(DF.format(new Date(NOW + 86400000L)), info.get("nextUpdate").getAsString());
        // The OID and name of ECDSA with SHA-256, the algorithm crl() signs with.
        assertEquals("1.2.840.10045.4.3.2", info.get("sigAlgOID").getAsString());
        assertEquals("SHA256WITHECDSA", info.get("sigAlgName").getAsString());
        // The expected signature is the hex of the CRL's signature bit string.
        assertEquals(Hex.toHexString(crl.toASN1Structure().getSignature().getOctets()), info.get("signature").getAsString());
        // size counts the revoked entries.
        assertEquals(2, info.get("size").getAsInt());
    }

    @Test
    public void verifiesCrlSignatureAndIssuerAgainstTrustStore() throws Exception {
        String tsid = trustStore(ca, unlisted);
        // The genuine CRL is checked with its CA and a trust store holding that CA as root.
        assertTrue(call("crl", "verify_crl", crlId, b64(ca), tsid).get("success").getAsBoolean());

        KeyPair other = keyPair("EC");
        // This CRL is signed by another key while still naming ca as issuer, so the signature
        // check fails.
        assertEquals("Подпись CRL недействительна. CRL издан другим сертификатом.",
                message(call("crl", "verify_crl", open(crl(ca, other.getPrivate())), b64(ca), tsid)));
        X509Certificate otherCa = certificate("CN=CRL Other CA,O=Test", other.getPublic(), null, other.getPrivate(), true, null);
        // otherCa is self-signed and absent from the trust store, so no trusted root is found.
        assertEquals("Доверенный корневой сертификат издавший сертификат издателя CRL не найден",
                message(call("crl", "verify_crl", open(crl(otherCa, other.getPrivate())), b64(otherCa), tsid)));
        // A CRL id given where a trust-store id is expected is rejected for its kind.
        assertEquals("Несоответствующий хранилищу доверенных сертификатов идентификатор",
                message(call("crl", "verify_crl", crlId, b64(ca), crlId)));

        // an issuer certificate of the trusted root that has expired
        X509Certificate expired = new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(new JcaX509v3CertificateBuilder(
                ca, BigInteger.TEN, new Date(NOW - 2 * 86400000L), new Date(NOW - 86400000L), new X500Principal("CN=CRL Expired,O=Test"),
                other.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(PROVIDER).build(caKey.getPrivate())));
        // expired is valid from two days to one day before NOW and the CRL is signed with its key.
        // Verification therefore stops with CertificateExpiredException, which is reported by
        // class name.
        assertEquals("CertificateExpiredException",
                call("crl", "verify_crl", open(crl(expired, other.getPrivate())), b64(expired), tsid).get("exception").getAsString());
    }

    @Test
    public void checksCertificateStatusAtDate() throws Exception {
        // The unlisted certificate at NOW is valid, has no revocation info, has forDate echoing
        // the asked date, and has statusUpdatedAt giving thisUpdate.
        JsonObject valid = status(unlisted, new Date(NOW));
        assertTrue(valid.get("statusValid").getAsBoolean());
        assertNull(valid.get("revokedStatusInfo"));
        assertEquals(DF.format(new Date(NOW)), valid.get("forDate").getAsString());
        assertEquals(DF.format(THIS_UPDATE), valid.get("statusUpdatedAt").getAsString());

        JsonObject revoked = status(listed, new Date(NOW));
        assertFalse(revoked.get("statusValid").getAsBoolean());
        JsonObject info = revoked.getAsJsonObject("revokedStatusInfo");
        // revocationTime is read with Gson's default Date handling and must equal REVOKED_AT
        // exactly.
        assertEquals(REVOKED_AT, new Gson().fromJson(info.get("revocationTime"), Date.class));
        // reason carries the CRLReason code, keyCompromise as set in crl().
        assertEquals(CRLReason.keyCompromise, info.get("reason").getAsInt());

        // revoked from the revocation time on, valid before it
        assertFalse(valid(listed, REVOKED_AT));
        // One second back is the smallest step DF can express.
        assertTrue(valid(listed, new Date(REVOKED_AT.getTime() - 1000L)));

        // a certificate of another issuer is not covered by the CRL
        KeyPair other = keyPair("EC");
        // valid() asserts the call succeeded, so the foreign certificate gets a status with
        // statusValid false, not an error.
        assertFalse(valid(certificate("CN=CRL Foreign", other.getPublic(), null, other.getPrivate(), false, null), new Date(NOW)));
    }

    @Test
    public void refusesUnknownAndMismatchedIds() throws Exception {
        // Unknown ids and ids of the wrong kind each give their own message: a CRL id is refused
        // where a file id is expected, and a file id where a CRL id is expected.
        assertEquals("Файл по идентификатору не найден", message(call("crl", "open_crl_file", "no-such-id")));
        assertEquals("Несоответствующий файлу идентификатор", message(call("crl", "open_crl_file", crlId)));
        assertEquals("CRL по идентификатору не найден", message(call("crl", "get_crl_info", "no-such-id")));
        assertEquals("Несоответствующий CRL идентификатор", message(call("crl", "check_certificate", fileId, b64(listed), DF.format(new Date()))));
    }
}
