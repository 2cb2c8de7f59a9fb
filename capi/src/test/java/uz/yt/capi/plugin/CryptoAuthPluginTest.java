/*
 * Tests the cryptoauth plugin, covering digests, signatures over data or over a hex digest, and
 * their verification either by a loaded key id or by a base64 certificate. Keys come from the
 * KeyStorePluginsTest helpers in three kinds: certkey files, PFX stores and YTKS stores. Data is
 * passed as base64, while digests and signatures travel as hex. A PFX key is first unlocked once
 * with verify_password. Signing with a YTKS key shows a password dialog on each call, which ask
 * answers.
 */
package uz.yt.capi.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uz.yt.capi.plugin.KeyStorePluginsTest.ask;
import static uz.yt.capi.plugin.KeyStorePluginsTest.b64;
import static uz.yt.capi.plugin.KeyStorePluginsTest.ok;
import static uz.yt.capi.plugin.KeyStorePluginsTest.pw;

import java.security.MessageDigest;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import uz.yt.capi.TestSupport;
import uz.yt.capi.TestSupport.Chain;

/** cryptoauth: digests, signatures and their verification with certkey, PFX and YTKS keys. */
public class CryptoAuthPluginTest {

    private static final String DATA = Base64.toBase64String("data to sign".getBytes());
    /**
     * Differs from DATA in one character, so a check that ignored the content would fail the
     * negative asserts.
     */
    private static final String OTHER = Base64.toBase64String("data to sigm".getBytes());

    private static String digest(String data64) throws Exception {
        return ok(TestSupport.call("cryptoauth", "get_digest_hex", data64)).get("digest_hex").getAsString();
    }

    /**
     * Requires success before reading the valid flag, so a refused call is not mistaken for an
     * invalid signature.
     */
    private static boolean valid(String name, String... args) throws Exception {
        return ok(TestSupport.call("cryptoauth", name, args)).get("valid").getAsBoolean();
    }

    @Test
    public void digestIs32BytesOfTheStandIn() throws Exception {
        String hex = digest(DATA);
        // 64 hex characters are 32 bytes of digest.
        assertEquals(64, hex.length());
        // The plugin's digest must equal GOST3411 from TestSupport.PROVIDER over the decoded
        // bytes.
        assertEquals(Hex.toHexString(MessageDigest.getInstance("GOST3411", TestSupport.PROVIDER).digest(Base64.decode(DATA))), hex);
        assertFalse(hex.equals(digest(OTHER)));
    }

    @Test
    public void signAndVerifyWithCertKeyPfxAndYtksIds() throws Exception {
        Chain rsa = new Chain("RSA", null);
        Chain ec = new Chain("EC", null);
        Chain ytks = new Chain("RSA", null);
        String certKeyId = KeyStorePluginsTest.loadCertKey(rsa);
        String pfxId = KeyStorePluginsTest.loadPfx(KeyStorePluginsTest.pfxFile(ec, "pfxpw"));
        ok(ask(pw("pfxpw"), "pfx", "verify_password", pfxId)); // stores the chain and the password
        // YTKS loading needs the alias and the certificate's hex serial.
        String ytksId = KeyStorePluginsTest.loadYtks(KeyStorePluginsTest.ytksFile(ytks, "ytkspw"), ytks.certificates[0]);
        String digest = digest(DATA);
        String otherDigest = digest(OTHER);

        String[] ids = {certKeyId, pfxId, ytksId};
        Chain[] chains = {rsa, ec, ytks};
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            String cert = b64(chains[i].certificates[0]);
            // Only the YTKS key (i == 2) shows a password dialog when signing. The certkey and PFX
            // keys sign without one.
            String sig = (i == 2 ? ask(pw("ytkspw"), "cryptoauth", "get_signature", DATA, id)
                    : ok(TestSupport.call("cryptoauth", "get_signature", DATA, id))).get("signature_hex").getAsString();
            String dsig = ok(TestSupport.call("cryptoauth", "get_digest_hex_signature", digest, id)).get("signature_hex").getAsString();

            // The signatures are checked crosswise: sig, made over data, is verified against the
            // digest, and dsig, made over the digest, against the data. Both paths must therefore
            // sign the same hash.
            assertTrue(valid("verify_signature_with_id", DATA, sig, id));
            assertTrue(valid("verify_signature_with_certificate", DATA, dsig, cert));
            assertTrue(valid("verify_digest_hex_signature_with_id", digest, sig, id));
            assertTrue(valid("verify_digest_hex_signature_with_certificate", digest, dsig, cert));

            // Mismatched data still yields success with valid false, which the valid helper
            // requires.
            assertFalse(valid("verify_signature_with_id", OTHER, sig, id));
            assertFalse(valid("verify_signature_with_certificate", OTHER, dsig, cert));
            assertFalse(valid("verify_digest_hex_signature_with_id", otherDigest, sig, id));
            assertFalse(valid("verify_digest_hex_signature_with_certificate", otherDigest, dsig, cert));
        }
    }

    @Test
    public void tamperedSignatureBadDigestAndUnknownIdAreRefused() throws Exception {
        Chain c = new Chain("RSA", null);
        String id = KeyStorePluginsTest.loadCertKey(c);
        byte[] sig = Hex.decode(ok(TestSupport.call("cryptoauth", "get_signature", DATA, id)).get("signature_hex").getAsString());
        // Flips one bit in the middle of the signature.
        sig[sig.length / 2] ^= 1;
        assertFalse(valid("verify_signature_with_id", DATA, Hex.toHexString(sig), id));
        assertFalse(valid("verify_signature_with_certificate", DATA, Hex.toHexString(sig), b64(c.certificates[0])));

        // Three malformed digests are tried: two bytes only, one byte too many, and a non-hex g
        // replacing every occurrence of the first character. Signing and verifying must both
        // refuse them with the same message.
        for (String bad : new String[]{"abcd", digest(DATA) + "00", digest(DATA).replace(digest(DATA).charAt(0), 'g')}) {
            assertEquals("Несоответствующий хеш",
                    TestSupport.call("cryptoauth", "get_digest_hex_signature", bad, id).get("message").getAsString());
            assertEquals("Несоответствующий хеш",
                    TestSupport.call("cryptoauth", "verify_digest_hex_signature_with_id", bad, "00", id).get("message").getAsString());
        }
        assertEquals("Ключ по идентификатору не найден",
                TestSupport.call("cryptoauth", "get_signature", DATA, "noid").get("message").getAsString());

        // a wrong YTKS password is refused and not kept: the next call asks again
        String ytksId = KeyStorePluginsTest.loadYtks(KeyStorePluginsTest.ytksFile(c, "right"), c.certificates[0]);
        // The wrong password makes the call fail rather than leaving the dialog open.
        assertFalse(ask(pw("wrong"), "cryptoauth", "get_signature", DATA, ytksId).get("success").getAsBoolean());
        ok(ask(pw("right"), "cryptoauth", "get_signature", DATA, ytksId));
    }
}
