/*
 * Tests the pkcs10 plugin: key pair generation, and requests built from a key pair with an
 * optional critical certificate-policies extension from comma-separated OIDs. It also builds
 * requests from PFX and YTKS keys and parses requests given as PEM, base64 of PEM, or base64 DER.
 * A last test checks x509 get_certificate_info. Bouncy Castle decodes the produced requests to
 * check their subject, attributes and extensions.
 */
package uz.yt.capi.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uz.yt.capi.plugin.KeyStorePluginsTest.ask;
import static uz.yt.capi.plugin.KeyStorePluginsTest.b64;
import static uz.yt.capi.plugin.KeyStorePluginsTest.ok;
import static uz.yt.capi.plugin.KeyStorePluginsTest.pw;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import uz.yt.capi.TestSupport;
import uz.yt.capi.TestSupport.Chain;

/** pkcs10: key pairs and certificate requests; x509: certificate info. */
public class Pkcs10PluginTest {

    /**
     * Does not assert success, so callers can also read failure messages.
     */
    private static JsonObject info(String request) throws Exception {
        return TestSupport.call("pkcs10", "get_pkcs10_info", request);
    }

    /**
     * Wraps the base64 body between PEM header and footer lines without breaking it into shorter
     * lines.
     */
    private static String pem(String der64) {
        return "-----BEGIN CERTIFICATE REQUEST-----\n" + der64 + "\n-----END CERTIFICATE REQUEST-----\n";
    }

    @Test
    public void generateKeyPairAndCreateRequests() throws Exception {
        JsonObject bad = TestSupport.call("pkcs10", "generate_keypair", "NOALG", "");
        assertFalse(bad.get("success").getAsBoolean());
        // An unknown algorithm is reported with the exception's simple class name.
        assertEquals("NoSuchAlgorithmException", bad.get("exception").getAsString());

        JsonObject kp = ok(TestSupport.call("pkcs10", "generate_keypair", "EC", "seed"));
        assertEquals("KEY_PAIR", kp.get("type").getAsString());
        String kpId = kp.get("kpId").getAsString();

        String plain = ok(TestSupport.call("pkcs10", "create_pkcs10", kpId, "CN=Plain,O=Test", "")).get("pkcs10_64").getAsString();
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(plain));
        assertEquals("CN=Plain,O=Test", req.getSubject().toString());
        // An empty policy list leads to a request with no attributes at all.
        assertEquals(0, req.getAttributes().length);

        String withCp = ok(TestSupport.call("pkcs10", "create_pkcs10", kpId, "CN=Cp", "1.2.3.4,1.2.3.5")).get("pkcs10_64").getAsString();
        // The extensions sit in the first value of the PKCS#9 extensionRequest attribute.
        Extensions ext = Extensions.getInstance(new PKCS10CertificationRequest(Base64.decode(withCp))
                .getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
        PolicyInformation[] policies = CertificatePolicies.getInstance(ext.getExtensionParsedValue(Extension.certificatePolicies)).getPolicyInformation();
        // The policies keep the order in which the OIDs were given.
        assertEquals("[1.2.3.4, 1.2.3.5]", Arrays.toString(Arrays.stream(policies).map(p -> p.getPolicyIdentifier().getId()).toArray()));
        assertTrue(ext.getExtension(Extension.certificatePolicies).isCritical());

        // An OID with a non-numeric arc is refused.
        assertEquals("Передан недействительный OID политики применения сертификатов",
                TestSupport.call("pkcs10", "create_pkcs10", kpId, "CN=Cp", "1.2.x").get("message").getAsString());
        assertEquals("Ключевая пара по идентификатору не найдена",
                TestSupport.call("pkcs10", "create_pkcs10", "nokp", "CN=Cp", "").get("message").getAsString());
    }

    @Test
    public void createRequestFromPfxAndYtksKeys() throws Exception {
        Chain c = new Chain("RSA", null);
        String pfxId = KeyStorePluginsTest.loadPfx(KeyStorePluginsTest.pfxFile(c, "pfxpw"));
        String ytksId = KeyStorePluginsTest.loadYtks(KeyStorePluginsTest.ytksFile(c, "ytkspw"), c.certificates[0]);
        // The expected key is hex of the DER SubjectPublicKeyInfo from the user certificate.
        String key = Hex.toHexString(c.certificates[0].getPublicKey().getEncoded());

        JsonObject fromPfx = ok(ask(pw("pfxpw"), "pkcs10", "create_pkcs10_from_key", pfxId, "", ""));
        JsonObject view = ok(info(fromPfx.get("pkcs10_64").getAsString())).getAsJsonObject("pkcs10_info");
        assertTrue(view.get("verified").getAsBoolean());
        assertEquals(key, view.getAsJsonObject("publicKey").get("publicKey").getAsString());
        assertTrue(view.get("subjectName").getAsString().contains("CN=Test User"));

        // A given subject replaces the certificate's subject, while the public key stays the same.
        JsonObject fromYtks = ok(ask(pw("ytkspw"), "pkcs10", "create_pkcs10_from_key", ytksId, "CN=Renamed", "1.2.3.4"));
        view = ok(info(fromYtks.get("pkcs10_64").getAsString())).getAsJsonObject("pkcs10_info");
        assertEquals("CN=Renamed", view.get("subjectName").getAsString());
        assertEquals(key, view.getAsJsonObject("publicKey").get("publicKey").getAsString());

        // A freshly loaded PFX with a wrong password answered must not produce a request.
        assertFalse(ask(pw("wrong"), "pkcs10", "create_pkcs10_from_key", KeyStorePluginsTest.loadPfx(
                KeyStorePluginsTest.pfxFile(c, "pfxpw")), "", "").get("success").getAsBoolean());
    }

    @Test
    public void requestInfoFromPemBase64PemAndDerAndATamperedRequest() throws Exception {
        String kpId = ok(TestSupport.call("pkcs10", "generate_keypair", "RSA", "")).get("kpId").getAsString();
        String der64 = ok(TestSupport.call("pkcs10", "create_pkcs10", kpId, "CN=Info,O=Test", "")).get("pkcs10_64").getAsString();
        String pem64 = Base64.toBase64String(pem(der64).getBytes(StandardCharsets.US_ASCII));
        // All three input forms must come back as the same base64 DER in pkcs10_64.
        for (String form : new String[]{pem(der64), pem64, der64}) {
            JsonObject answer = ok(info(form));
            assertEquals(der64, answer.get("pkcs10_64").getAsString());
            assertEquals("CN=Info,O=Test", answer.getAsJsonObject("pkcs10_info").get("subjectName").getAsString());
            assertTrue(answer.getAsJsonObject("pkcs10_info").get("verified").getAsBoolean());
        }

        byte[] tampered = Base64.decode(der64);
        // Flipping a bit in the last byte keeps the request parseable, but its signature check
        // must fail.
        tampered[tampered.length - 1] ^= 1;
        assertFalse(ok(info(Base64.toBase64String(tampered))).getAsJsonObject("pkcs10_info").get("verified").getAsBoolean());
        // Base64 that is not a request yields a message asking for PEM or BASE64 input.
        assertEquals("Не удалось открыть запрос PKCS#10, требуется передать запрос в формате PEM или BASE64",
                info("bm90IGEgcmVxdWVzdA==").get("message").getAsString());
    }

    @Test
    public void x509CertificateInfo() throws Exception {
        Chain c = new Chain("EC", null);
        JsonObject view = ok(TestSupport.call("x509", "get_certificate_info", b64(c.certificates[0]))).getAsJsonObject("certificate_info");
        assertEquals(c.certificates[0].getSerialNumber().toString(16), view.get("serialNumber").getAsString());
        assertTrue(view.get("subjectName").getAsString().contains("CN=Test User"));
        assertTrue(view.get("issuerName").getAsString().contains("CN=Test CA"));
        // The certificates built by Chain are reported as version 3.
        assertEquals(3, view.get("version").getAsInt());
        assertFalse(TestSupport.call("x509", "get_certificate_info", "bm90IGEgY2VydA==").get("success").getAsBoolean());
    }
}
