/*
 * Tests the pkcs7 plugin end to end through TestSupport.call. Documents are signed with keys
 * loaded by the key-store helpers (a certificate with key, a PFX, a YTKS file), read back with the
 * attached or detached info calls, and checked signer by signer. Each info call passes an empty
 * trust-store id, so assertSigners expects certificateVerified to be false for every signer, while
 * verified follows the document and signature. Tampering is done with flip on the decoded DER, or
 * by giving the detached info call OTHER, a document one letter off.
 */
package uz.yt.capi.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uz.yt.capi.plugin.KeyStorePluginsTest.ask;
import static uz.yt.capi.plugin.KeyStorePluginsTest.ok;
import static uz.yt.capi.plugin.KeyStorePluginsTest.pw;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import uz.yt.capi.TestSupport;
import uz.yt.capi.TestSupport.Chain;

/** pkcs7: attached and detached documents, appended signers, their verification without a trust store. */
public class Pkcs7PluginTest {

    private static final byte[] DOC = "a pkcs7 document".getBytes();
    private static final String DATA = Base64.toBase64String(DOC);
    /**
     * OTHER differs from DOC only in the case of its last letter, so the detached checks fail on a
     * one-byte change.
     */
    private static final String OTHER = Base64.toBase64String("a pkcs7 documenT".getBytes());

    /**
     * create passes the key id and the detached flag straight to create_pkcs7; the tests use "no"
     * or "" for attached and "yes" for detached documents, and ok fails the test unless the call
     * succeeded.
     */
    private static JsonObject create(String id, String detached) throws Exception {
        return ok(TestSupport.call("pkcs7", "create_pkcs7", DATA, id, detached));
    }

    private static JsonObject attachedInfo(String pkcs7) throws Exception {
        // The trailing empty argument is the trust-store id, so no signer chain can be verified;
        // detachedInfo passes one the same way.
        return ok(TestSupport.call("pkcs7", "get_pkcs7_attached_info", pkcs7, "")).getAsJsonObject("pkcs7Info");
    }

    private static JsonObject detachedInfo(String data, String pkcs7) throws Exception {
        return ok(TestSupport.call("pkcs7", "get_pkcs7_detached_info", data, pkcs7, "")).getAsJsonObject("pkcs7Info");
    }

    /** Each signer's verified flag; no chain is verified without a trust store. */
    private static void assertSigners(JsonObject info, boolean... verified) {
        JsonArray signers = info.getAsJsonArray("signers");
        // The signer count is checked first, so a lost appended signer fails here rather than at
        // an index.
        assertEquals(verified.length, signers.size());
        for (int i = 0; i < verified.length; i++) {
            JsonObject signer = signers.get(i).getAsJsonObject();
            assertEquals(signer.toString(), verified[i], signer.get("verified").getAsBoolean());
            assertFalse(signer.get("certificateVerified").getAsBoolean());
        }
    }

    /**
     * flip finds the first occurrence of part in the decoded DER and XORs the lowest bit of its
     * middle byte. For DOC, 16 bytes long, that is byte i + 8, turning 'd' (0x64) into 'e' (0x65).
     * With no match it throws AssertionError.
     */
    private static String flip(String pkcs7, byte[] part) {
        byte[] der = Base64.decode(pkcs7);
        for (int i = 0; i < der.length; i++) {
            if (Arrays.areEqual(Arrays.copyOfRange(der, i, i + part.length), part)) {
                der[i + part.length / 2] ^= 1;
                return Base64.toBase64String(der);
            }
        }
        throw new AssertionError("not found");
    }

    @Test
    public void createAttachedAndDetached() throws Exception {
        Chain rsa = new Chain("RSA", null);
        JsonObject attached = create(KeyStorePluginsTest.loadCertKey(rsa), "no");
        // Serials are compared as lowercase hex with no leading zeros, the form
        // BigInteger.toString(16) gives.
        assertEquals(rsa.certificates[0].getSerialNumber().toString(16), attached.get("signer_serial_number").getAsString());
        JsonObject info = attachedInfo(attached.get("pkcs7_64").getAsString());
        assertEquals(DATA, info.get("documentBase64").getAsString());
        assertSigners(info, true);
        JsonObject signer = info.getAsJsonArray("signers").get(0).getAsJsonObject();
        assertEquals(attached.get("signature_hex").getAsString(), signer.get("signature").getAsString());
        assertEquals(attached.get("signer_serial_number").getAsString(), signer.get("signerSerialNumber").getAsString());

        Chain ec = new Chain("EC", null);
        String pfxId = KeyStorePluginsTest.loadPfx(KeyStorePluginsTest.pfxFile(ec, "pfxpw"));
        // The PFX was written with "pfxpw" and the call is made through ask with that password;
        // "yes" requests a detached document.
        String detached = ok(ask(pw("pfxpw"), "pkcs7", "create_pkcs7", DATA, pfxId, "yes")).get("pkcs7_64").getAsString();
        info = detachedInfo(DATA, detached);
        assertSigners(info, true);
        // the whole chain the PFX holds is in the document, but its root is trusted by nobody
        assertEquals(3, info.getAsJsonArray("signers").get(0).getAsJsonObject().getAsJsonArray("certificate").size());
        // A detached document carries no content, so reading it as attached must fail.
        assertFalse(TestSupport.call("pkcs7", "get_pkcs7_attached_info", detached, "").get("success").getAsBoolean());

        // OTHER against the same signature must leave the signer unverified and report an
        // exception.
        JsonObject changed = detachedInfo(OTHER, detached);
        assertSigners(changed, false);
        assertTrue(changed.getAsJsonArray("signers").get(0).getAsJsonObject().has("exception"));
    }

    @Test
    public void appendAttachedAndDetached() throws Exception {
        Chain first = new Chain("RSA", null);
        Chain second = new Chain("EC", null);
        String certKeyId = KeyStorePluginsTest.loadCertKey(first);
        String ytksId = KeyStorePluginsTest.loadYtks(KeyStorePluginsTest.ytksFile(second, "ytkspw"), second.certificates[0]);

        // An empty detached flag yields an attached document, as attachedInfo below reads it.
        String attached = create(certKeyId, "").get("pkcs7_64").getAsString();
        JsonObject appended = ok(ask(pw("ytkspw"), "pkcs7", "append_pkcs7_attached", attached, ytksId));
        assertEquals(second.certificates[0].getSerialNumber().toString(16), appended.get("signer_serial_number").getAsString());
        JsonObject info = attachedInfo(appended.get("pkcs7_64").getAsString());
        assertEquals(DATA, info.get("documentBase64").getAsString());
        // Both the RSA signer and the appended EC signer verify over the one document.
        assertSigners(info, true, true);

        String detached = create(certKeyId, "yes").get("pkcs7_64").getAsString();
        String twice = ok(TestSupport.call("pkcs7", "append_pkcs7_detached", DATA, detached, ytksId)).get("pkcs7_64").getAsString();
        assertSigners(detachedInfo(DATA, twice), true, true);
        // Every signer of the doubly signed detached document fails on OTHER.
        assertSigners(detachedInfo(OTHER, twice), false, false);
    }

    @Test
    public void tamperedDocumentOrSignatureFailsVerification() throws Exception {
        JsonObject created = create(KeyStorePluginsTest.loadCertKey(new Chain("RSA", null)), "no");
        String pkcs7 = created.get("pkcs7_64").getAsString();
        assertSigners(attachedInfo(pkcs7), true);
        // Flipping one byte in the embedded content, and then one in the signature value found
        // through signature_hex, each makes the only signer fail.
        assertSigners(attachedInfo(flip(pkcs7, DOC)), false);
        assertSigners(attachedInfo(flip(pkcs7, Hex.decode(created.get("signature_hex").getAsString()))), false);
    }
}
