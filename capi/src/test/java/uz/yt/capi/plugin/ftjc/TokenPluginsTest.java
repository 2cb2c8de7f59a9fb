/*
 * Drives one virtual token through the plugins ftjc, pkcs10, x509, cryptoauth, pkcs7, certkey and
 * the trust stores. Every test starts from a fresh tokenId set by loadWithNoPinValidated and
 * unloads it afterwards. PIN prompts are answered by answer, which queues answers on a background
 * thread, so each test lines up its answer list with the calls that prompt, in order. issueOnToken
 * puts a token-made key's certificate and the chain's CA and root on the token for the tests that
 * sign. Results are checked through ok, fails and valid on the success, message and valid fields.
 */
package uz.yt.capi.plugin.ftjc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static uz.yt.capi.TestSupport.PROVIDER;
import static uz.yt.capi.TestSupport.call;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uz.yt.capi.TestSupport;
import uz.yt.pkix.DefaultAlgParams;

/** The USB token (the virtual FT Javacard) through ftjc, pkcs10, x509, cryptoauth, pkcs7 and the trust stores. */
public class TokenPluginsTest {

    /**
     * Card UID by which load and token find the virtual token.
     */
    private static final String UID = "46545649525430310001";
    /**
     * Known PINs; verify_pin takes INIT as type 0, USER as type 1 and RESET as type 2, as the loop
     * in tokensPinsNameRandomAndUserData pairs them.
     */
    private static final String INIT = "87654321", USER = "12345678", RESET = "11223344";
    private static final String DATA = Base64.toBase64String("документ для токена".getBytes());

    /**
     * tokenId of the current test, replaced before each test.
     */
    private String id;

    @Before
    public void loadWithNoPinValidated() throws Exception {
        // The first load's id is unloaded at once, and the id from the second load is the one each
        // test uses.
        ok(call("ftjc", "unload_key", load()));
        id = load();
    }

    @After
    public void unload() throws Exception {
        // The result is not checked, since some tests unload id themselves.
        call("ftjc", "unload_key", id);
    }

    @Test
    public void tokensPinsNameRandomAndUserData() throws Exception {
        JsonObject token = token(call("ftjc", "list_tokens"));
        assertEquals("3b88800146544a43564952540b", token.get("cardAtr").getAsString());
        assertTrue(token.get("appletAIDs").toString().contains("5954544F4B454E3030310001"));
        assertTrue(token(call("ftjc", "list_all_keys", "")).has("statusInfo"));
        // list_all_keys takes a filter string; with this one no token is listed.
        assertEquals(0, ok(call("ftjc", "list_all_keys", "1111, " + UID)).getAsJsonArray("tokens").size());
        fails(call("ftjc", "load_key", "00000000000000000000"), "Ключ не найден");

        // Type 3 lies outside the three PIN types.
        fails(call("ftjc", "verify_pin", id, "3"), "Тип ПИН кода недействителен");
        String[] pins = {INIT, USER, RESET};
        for (int type = 0; type < 3; type++) {
            // One answer per call, so each verify_pin is given its own PIN.
            answer(pins[type]);
            ok(call("ftjc", "verify_pin", id, String.valueOf(type)));
        }
        // change_pin takes the RESET PIN and two new PINs. These two differ, so the change is
        // refused and the USER PIN still verifies below.
        answer(RESET, "11112222", "33334444");
        fails(call("ftjc", "change_pin", id, "1"), "Новые ПИН коды не соответствуют");
        answer(USER);
        ok(call("ftjc", "verify_pin", id, "1"));

        ok(call("ftjc", "set_name", id, "Токен теста"));
        assertEquals("Токен теста", token(call("ftjc", "list_all_keys", "")).get("ownerName").getAsString());

        String random = ok(call("ftjc", "get_random_data", id)).get("randomData64").getAsString();
        // Random data is 32 bytes and differs between calls.
        assertEquals(32, Base64.decode(random).length);
        assertNotEquals(random, ok(call("ftjc", "get_random_data", id)).get("randomData64").getAsString());

        ok(call("ftjc", "set_user_data", id, DATA));
        assertEquals(DATA, ok(call("ftjc", "get_user_data", id)).get("userData64").getAsString());
        // An empty string deletes the user data, after which reading it fails.
        ok(call("ftjc", "set_user_data", id, ""));
        assertFalse(call("ftjc", "get_user_data", id).get("success").getAsBoolean());
        ok(call("ftjc", "set_user_data", id, DATA));
        ok(call("ftjc", "set_user_data", id, (String) null)); // without data, as with '': deleted
        assertFalse(call("ftjc", "get_user_data", id).get("success").getAsBoolean());

        ok(call("ftjc", "unload_key", id));
        // An unloaded id is unknown, and the token then reports no validated PIN.
        fails(call("ftjc", "get_random_data", id), "Ключ по идентификатору не найден");
        JsonObject status = token(call("ftjc", "list_all_keys", "")).getAsJsonObject("statusInfo");
        assertFalse(status.get("initPinValidated").getAsBoolean() || status.get("userPinValidated").getAsBoolean());
    }

    @Test
    public void requestFromTokenCertificatesStoredAndChain() throws Exception {
        TestSupport.Chain ca = new TestSupport.Chain("EC", null);
        X509Certificate user = issueOnToken(ca);

        // The request read back from the token is the one issueOnToken created. Its signature
        // verifies and its key is the certificate's key.
        String csr = ok(call("pkcs10", "get_pkcs10_from_token", id)).get("pkcs10_64").getAsString();
        assertTrue(ok(call("pkcs10", "get_pkcs10_info", csr)).getAsJsonObject("pkcs10_info").get("verified").getAsBoolean());
        assertEquals(user.getPublicKey(), new JcaPKCS10CertificationRequest(Base64.decode(csr)).setProvider(PROVIDER).getPublicKey());

        JsonArray chain = ok(call("x509", "get_certificate_chain", id)).getAsJsonArray("certificates");
        // The chain is user, CA, root; issueOnToken replaced ca.certificates[0], so index 0 is
        // compared with user.
        assertEquals(3, chain.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(b64(i == 0 ? user : ca.certificates[i]), chain.get(i).getAsString());
        }
        assertTrue(token(call("ftjc", "list_all_keys", "")).get("info").getAsString().startsWith("CN=Token User,O=Test,SERIALNUMBER="));

        TestSupport.Chain other = new TestSupport.Chain("EC", null);
        // A CA from another chain cannot link user to this root, so storing fails, and the stored
        // user certificate stays at index 0.
        assertFalse(call("ftjc", "store_certificates", id, b64(user), b64(other.certificates[1]), b64(ca.certificates[2]))
                .get("success").getAsBoolean());
        assertEquals(b64(user), ok(call("x509", "get_certificate_chain", id)).getAsJsonArray("certificates").get(0).getAsString());
    }

    @Test
    public void signaturesAndPkcs7WithToken() throws Exception {
        X509Certificate user = issueOnToken(new TestSupport.Chain("EC", null));
        // Only one USER answer is queued for all the signing below.
        answer(USER);
        String signature = ok(call("cryptoauth", "get_signature", DATA, id)).get("signature_hex").getAsString();
        assertTrue(valid(call("cryptoauth", "verify_signature_with_id", DATA, signature, id)));
        assertFalse(valid(call("cryptoauth", "verify_signature_with_id", Base64.toBase64String("другой".getBytes()), signature, id)));

        String digest = ok(call("cryptoauth", "get_digest_hex", DATA)).get("digest_hex").getAsString();
        String digestSignature = ok(call("cryptoauth", "get_digest_hex_signature", digest, id)).get("signature_hex").getAsString();
        assertTrue(valid(call("cryptoauth", "verify_digest_hex_signature_with_id", digest, digestSignature, id)));
        // A signature from get_digest_hex_signature also verifies as a signature over DATA, so
        // both calls sign the same digest of DATA.
        assertTrue(valid(call("cryptoauth", "verify_signature_with_id", DATA, digestSignature, id)));

        String serial = user.getSerialNumber().toString(16);
        // An empty detached flag gives an attached document; appending with the same token gives
        // two signers sharing one serial.
        JsonObject attached = ok(call("pkcs7", "create_pkcs7", DATA, id, ""));
        assertEquals(serial, attached.get("signer_serial_number").getAsString());
        String twice = ok(call("pkcs7", "append_pkcs7_attached", attached.get("pkcs7_64").getAsString(), id)).get("pkcs7_64").getAsString();
        JsonObject info = ok(call("pkcs7", "get_pkcs7_attached_info", twice, "")).getAsJsonObject("pkcs7Info");
        assertEquals(DATA, info.get("documentBase64").getAsString());
        assertEquals(2, info.getAsJsonArray("signers").size());
        for (JsonElement signer : info.getAsJsonArray("signers")) {
            assertEquals(serial, signer.getAsJsonObject().get("signerSerialNumber").getAsString());
            assertTrue(signer.getAsJsonObject().get("verified").getAsBoolean());
        }

        String detached = ok(call("pkcs7", "create_pkcs7", DATA, id, "yes")).get("pkcs7_64").getAsString();
        detached = ok(call("pkcs7", "append_pkcs7_detached", DATA, detached, id)).get("pkcs7_64").getAsString();
        info = ok(call("pkcs7", "get_pkcs7_detached_info", DATA, detached, "")).getAsJsonObject("pkcs7Info");
        assertEquals(2, info.getAsJsonArray("signers").size());
        assertTrue(info.getAsJsonArray("signers").get(1).getAsJsonObject().get("verified").getAsBoolean());
        JsonObject tampered = ok(call("pkcs7", "get_pkcs7_detached_info", Base64.toBase64String("другой".getBytes()), detached, ""));
        // When the document differs, the response as text must hold no verified true for any
        // signer.
        assertFalse(tampered.toString().contains("\"verified\":true"));
    }

    @Test
    public void tokenTrustStoreVerifiesOnlyItsOwnRoot() throws Exception {
        TestSupport.Chain ca = new TestSupport.Chain("EC", null);
        issueOnToken(ca);
        // The token trust store lists exactly the root that issueOnToken stored.
        String tsId = ok(call("truststore-ftjc", "open_truststore", id)).get("tsId").getAsString();
        JsonArray trusted = ok(call("truststore", "list_truststore", tsId)).getAsJsonArray("trusted_certificates");
        assertEquals(1, trusted.size());
        assertEquals(b64(ca.certificates[2]), trusted.get(0).getAsJsonObject().get("certificate_64").getAsString());

        // a CA of another chain, issued by a root of the same name but another key, signs with certkey
        TestSupport.Chain other = new TestSupport.Chain("EC", null);
        String name = "other" + System.nanoTime();
        // certkey loads a certificate and private key from files <name>.cer and <name>.prk in a
        // directory; the nanoTime suffix keeps names apart between runs.
        Files.write(new File(TestSupport.HOME, name + ".cer").toPath(), other.certificates[1].getEncoded());
        Files.write(new File(TestSupport.HOME, name + ".prk").toPath(), other.keys[1].getPrivate().getEncoded());
        String keyId = ok(call("certkey", "load_key", TestSupport.HOME.getAbsolutePath(), "", name,
                other.certificates[1].getSerialNumber().toString(16))).get("keyId").getAsString();

        answer(USER);
        // The token signs first, then the certkey key appends a second signer.
        String pkcs7 = ok(call("pkcs7", "create_pkcs7", DATA, id, "")).get("pkcs7_64").getAsString();
        pkcs7 = ok(call("pkcs7", "append_pkcs7_attached", pkcs7, keyId)).get("pkcs7_64").getAsString();
        JsonArray signers = ok(call("pkcs7", "get_pkcs7_attached_info", pkcs7, tsId)).getAsJsonObject("pkcs7Info").getAsJsonArray("signers");
        assertEquals(2, signers.size());
        // Builds "serial=flag;" for each signer, e.g. "1f=true;2a=false;", so the check below does
        // not depend on signer order.
        String chainVerified = "";
        for (JsonElement e : signers) {
            JsonObject signer = e.getAsJsonObject();
            assertTrue(signer.get("verified").getAsBoolean());
            chainVerified += signer.get("signerSerialNumber").getAsString() + "=" + signer.get("certificateVerified") + ";";
        }
        assertTrue(chainVerified, chainVerified.contains(ca.certificates[0].getSerialNumber().toString(16) + "=true;")
                && chainVerified.contains(other.certificates[1].getSerialNumber().toString(16) + "=false;"));
        ok(call("certkey", "unload_key", keyId));
    }

    @Test
    public void appletNotSignedByTheMakerIsRefused() throws Exception {
        // An arbitrary applet, signed over its digest with a fresh EC key rather than the maker's
        // key.
        byte[] applet = "не апплет производителя".getBytes();
        KeyPair key = TestSupport.keyPair("EC");
        Signature signature = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg("EC"), PROVIDER);
        signature.initSign(key.getPrivate());
        signature.update(MessageDigest.getInstance("OZDST-1106-2009-2-A", PROVIDER).digest(applet));
        fails(call("ftjc", "install_applet", UID, Base64.toBase64String(applet), Hex.toHexString(signature.sign())),
                "Подпись апплета недействительна");
        // The token is still listed after the refused install.
        token(call("ftjc", "list_all_keys", ""));
    }

    @Test
    public void triesCountDownBlockAndChangePinUnblocks() throws Exception {
        // Answers in call order: the right USER PIN, a malformed "12ab", then two wrong PINs.
        answer(USER, "12ab", "00000000", "00000001");
        ok(call("ftjc", "verify_pin", id, "1"));
        // A malformed PIN is refused without using a try, since the next wrong PIN still leaves 9.
        fails(call("ftjc", "verify_pin", id, "1"), "ПИН код недействителен");
        fails(call("ftjc", "verify_pin", id, "1"), "Пользовательский ПИН код неверный. Осталось попыток: 9");
        fails(call("ftjc", "verify_pin", id, "1"), "Пользовательский ПИН код неверный. Осталось попыток: 8");
        // Seven more wrong PINs bring the count down from 7 to 1, nine wrong PINs so far.
        for (int left = 7; left > 0; left--) {
            answer("00000000");
            fails(call("ftjc", "verify_pin", id, "1"), "Пользовательский ПИН код неверный. Осталось попыток: " + left);
        }
        String blocked = "Пользовательский ПИН код заблокирован.Пользовательский ПИН код может быть изменен и разблокирован с помощью ПИН код для сброса";
        // The tenth wrong PIN blocks the user PIN; after that even the right USER PIN gets the
        // blocked message.
        answer("00000000", USER);
        fails(call("ftjc", "verify_pin", id, "1"), blocked);
        fails(call("ftjc", "verify_pin", id, "1"), blocked);
        // Answers for four calls: change to 24680135 with RESET and the new PIN twice, verify it,
        // change back with RESET and USER twice, verify USER. Later tests thus find the PIN they
        // expect.
        answer(RESET, "24680135", "24680135", "24680135", RESET, USER, USER, USER);
        ok(call("ftjc", "change_pin", id, "1"));
        ok(call("ftjc", "verify_pin", id, "1"));
        ok(call("ftjc", "change_pin", id, "1"));
        ok(call("ftjc", "verify_pin", id, "1"));
    }

    @Test
    public void requestNeedsInitPin() throws Exception {
        // A snapshot of the stored request, compared after the failed attempts.
        String before = call("pkcs10", "get_pkcs10_from_token", id).toString();
        // A null answer cancels the prompt.
        answer((String) null);
        fails(call("pkcs10", "create_pkcs10_from_token", id, "CN=Token User,O=Test", ""), "Ввод ПИН кода отменен");
        // The wrong PIN goes to create_pkcs10_from_token, which fails with InvalidPinException;
        // verify_pin type 0 below then uses the queued INIT answer.
        answer("00000000", INIT);
        assertEquals("InvalidPinException", call("pkcs10", "create_pkcs10_from_token", id, "CN=Token User,O=Test", "")
                .get("exception").getAsString());
        // The failed attempts leave the stored request unchanged.
        assertEquals(before, call("pkcs10", "get_pkcs10_from_token", id).toString());
        ok(call("ftjc", "verify_pin", id, "0"));
    }

    /** A key made on the token, its request issued by the chain's CA and the certificates stored on the token. */
    private X509Certificate issueOnToken(TestSupport.Chain ca) throws Exception {
        // Creating a request on the token asks for the INIT PIN.
        answer(INIT);
        String csr = ok(call("pkcs10", "create_pkcs10_from_token", id, "CN=Token User,O=Test", "")).get("pkcs10_64").getAsString();
        // The chain's CA at index 1 issues the user certificate over the key in the token's
        // request.
        X509Certificate user = TestSupport.certificate("CN=Token User,O=Test",
                new JcaPKCS10CertificationRequest(Base64.decode(csr)).setProvider(PROVIDER).getPublicKey(),
                ca.certificates[1], ca.keys[1].getPrivate(), false, null);
        // Replacing the chain's first certificate lets callers compare the token's chain with
        // ca.certificates.
        ca.certificates[0] = user;
        ok(call("ftjc", "store_certificates", id, b64(user), b64(ca.certificates[1]), b64(ca.certificates[2])));
        return user;
    }

    private static String load() throws Exception {
        // Loads the token by UID and requires the plugin to report it as a token key store.
        JsonObject r = ok(call("ftjc", "load_key", UID));
        assertEquals("TOKEN_KEY_STORE", r.get("type").getAsString());
        return r.get("tokenId").getAsString();
    }

    private static JsonObject token(JsonObject list) {
        // Picks this token from a tokens list, failing if the list call failed or the token is
        // absent.
        for (JsonElement e : ok(list).getAsJsonArray("tokens")) {
            if (UID.equals(e.getAsJsonObject().get("cardUID").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no token " + UID + " in " + list);
    }

    /** Answers the next password dialogs one after another (null cancels). */
    private static void answer(String... pins) {
        // Each answerPassword thread is joined before the next starts, so answers go out in order;
        // an interrupt ends the queue.
        Thread thread = new Thread(() -> {
            for (String pin : pins) {
                try {
                    TestSupport.answerPassword(pin, false).join();
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, a thread still holding unused answers does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    private static JsonObject ok(JsonObject r) {
        // A null response fails the test with "null" as its message.
        assertTrue(String.valueOf(r), r != null && r.get("success").getAsBoolean());
        return r;
    }

    private static void fails(JsonObject r, String message) {
        assertFalse(r.toString(), r.get("success").getAsBoolean());
        assertEquals(message, r.get("message").getAsString());
    }

    private static boolean valid(JsonObject r) {
        // The valid field counts only from a successful call.
        return ok(r).get("valid").getAsBoolean();
    }

    private static String b64(X509Certificate c) throws Exception {
        return Base64.toBase64String(c.getEncoded());
    }
}
