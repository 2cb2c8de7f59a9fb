/*
 * Tests the pfx and ytks plugins and holds static helpers that the other plugin tests import. The
 * helpers write key stores into DISK under names taken from a counter, load them through a plugin
 * and return the handle the plugin answers with. ask runs one plugin call while a background
 * thread answers its password dialogs in order. The password tests reopen the files with KeyStore
 * to see what was actually written.
 */
package uz.yt.capi.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import uz.yt.cams.common.util.KeyUtils;
import uz.yt.capi.TestSupport;
import uz.yt.capi.TestSupport.Chain;

/** pfx and ytks: key files on the disk; also the helpers the other PKI tests use. */
public class KeyStorePluginsTest {

    static final String DISK = TestSupport.HOME.getAbsolutePath();
    /**
     * The counter is shared by every test class in the JVM, so fresh gives distinct names within
     * one run.
     */
    private static final AtomicInteger N = new AtomicInteger();

    static String fresh() {
        return "PKI" + N.incrementAndGet();
    }

    /**
     * Only gathers its arguments into an array, so ask calls read as pw(...) first.
     */
    static String[] pw(String... passwords) {
        return passwords;
    }

    /**
     * Fails with the whole answer as the message, and returns the same object so that callers can
     * chain a get.
     */
    static JsonObject ok(JsonObject answer) {
        assertTrue(String.valueOf(answer), answer.get("success").getAsBoolean());
        return answer;
    }

    static String b64(X509Certificate certificate) throws Exception {
        return Base64.toBase64String(certificate.getEncoded());
    }

    /** Calls with the password dialogs answered in turn; fails when one of them was not shown. */
    static JsonObject ask(String[] passwords, String plugin, String name, String... args) throws Exception {
        // Holds the dialog-answering thread now running, so that an interrupt can be passed on to
        // it.
        AtomicReference<Thread> current = new AtomicReference<>();
        Thread answers = new Thread(() -> {
            try {
                for (String p : passwords) {
                    // join waits until this dialog is answered before queueing the next password,
                    // which keeps the answers in order.
                    current.set(TestSupport.answerPassword(p, false));
                    current.get().join();
                }
            } catch (InterruptedException e) {
                current.get().interrupt();
            }
        });
        answers.start();
        JsonObject answer = TestSupport.call(plugin, name, args);
        // After the call returns, allow up to 3 s for the remaining answers. A thread still alive
        // means fewer dialogs were shown than passwords given.
        answers.join(3000);
        boolean shown = !answers.isAlive();
        // Stops an answerer that is still waiting, so it cannot answer a dialog of a later call.
        answers.interrupt();
        assertTrue("password dialog not shown: " + answer, shown);
        return answer;
    }

    /**
     * Writes a PKCS12 file with alias key, the full chain, and one password for both the store and
     * the key.
     */
    static String pfxFile(Chain c, String password) throws Exception {
        String name = fresh();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) gives an empty store that setKeyEntry can fill.
        ks.load(null, null);
        ks.setKeyEntry("key", c.keys[0].getPrivate(), password.toCharArray(), c.certificates);
        try (FileOutputStream os = new FileOutputStream(new File(DISK, name + ".pfx"))) {
            ks.store(os, password.toCharArray());
        }
        return name;
    }

    static String loadPfx(String name) throws Exception {
        // The pfx load_key arguments are disk, path, file name and alias.
        return ok(TestSupport.call("pfx", "load_key", DISK, "", name, "key")).get("pfxId").getAsString();
    }

    static String ytksFile(Chain c, String password) throws Exception {
        String name = fresh();
        KeyUtils utils = new KeyUtils(TestSupport.PROVIDER);
        KeyStore ks = utils.createKeyStore(password);
        ks.setKeyEntry("key", c.keys[0].getPrivate(), password.toCharArray(), c.certificates);
        utils.saveKeyStore(ks, new File(DISK, name + ".yks").getPath(), password);
        return name;
    }

    static String loadYtks(String name, X509Certificate certificate) throws Exception {
        return ok(TestSupport.call("ytks", "load_key", DISK, "", name, "key",
                certificate.getSerialNumber().toString(16))).get("ytksId").getAsString();
    }

    /**
     * Writes a certkey .cer and .prk pair with a fresh name and loads it by its hex serial.
     */
    static String loadCertKey(Chain c) throws Exception {
        String name = fresh();
        Files.write(new File(DISK, name + ".cer").toPath(), c.certificates[0].getEncoded());
        Files.write(new File(DISK, name + ".prk").toPath(), c.keys[0].getPrivate().getEncoded());
        return ok(TestSupport.call("certkey", "load_key", DISK, "", name,
                c.certificates[0].getSerialNumber().toString(16))).get("keyId").getAsString();
    }

    /** A new key pair (pkcs10 generate_keypair) with a user certificate from the chain's CA for its PKCS#10 key. */
    static String[] keyPairAndCertificate(Chain c) throws Exception {
        String kpId = ok(TestSupport.call("pkcs10", "generate_keypair", "RSA", "")).get("kpId").getAsString();
        String req = ok(TestSupport.call("pkcs10", "create_pkcs10", kpId, "CN=New,O=Test", "")).get("pkcs10_64").getAsString();
        // Takes the public key back out of the signed request, so the certificate is issued for
        // exactly that key.
        PublicKey key = new JcaPKCS10CertificationRequest(Base64.decode(req)).setProvider(TestSupport.PROVIDER).getPublicKey();
        X509Certificate user = TestSupport.certificate("CN=New,O=Test", key, c.certificates[1], c.keys[1].getPrivate(), false, null);
        // The order is kpId, user certificate, issuer certificates[1], then certificates[2], which
        // matches the trailing arguments of save_pfx and save_ytks.
        return new String[]{kpId, b64(user), b64(c.certificates[1]), b64(c.certificates[2])};
    }

    private static KeyStore open(String type, String file, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        try (FileInputStream in = new FileInputStream(new File(DISK, file))) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    /**
     * Any exception counts as not opening, a wrong password included.
     */
    private static boolean opens(String type, String file, String password) {
        try {
            open(type, file, password);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void pfxListLoadVerifyChangeUnload() throws Exception {
        String name = pfxFile(new Chain("RSA", null), "old1");
        assertTrue(ok(TestSupport.call("pfx", "list_disks")).getAsJsonArray("disks").contains(new JsonPrimitive(DISK)));
        // A listing entry carries the file name followed by its alias.
        assertTrue(ok(TestSupport.call("pfx", "list_certificates", DISK)).get("certificates").toString()
                .contains("\"name\":\"" + name + "\",\"alias\":\"key\""));
        // An alias the store lacks yields the certificate-not-found message.
        assertEquals("Сертификат не найден", TestSupport.call("pfx", "load_key", DISK, "", name, "nokey").get("message").getAsString());

        String id = loadPfx(name);
        assertFalse(ask(pw("bad"), "pfx", "verify_password", id).get("success").getAsBoolean());
        ok(ask(pw("old1"), "pfx", "verify_password", id));
        // change_password shows three dialogs: the old password, then the new one twice.
        ok(ask(pw("old1", "new1", "new1"), "pfx", "change_password", id));
        // The file must now open only with the new password.
        assertTrue(opens("PKCS12", name + ".pfx", "new1"));
        assertFalse(opens("PKCS12", name + ".pfx", "old1"));

        id = loadPfx(name);
        ok(TestSupport.call("pfx", "unload_key", id));
        // After unload the id is unknown to the plugin.
        assertEquals("Ключ по идентификатору не найден", TestSupport.call("pfx", "verify_password", id).get("message").getAsString());
    }

    @Test
    public void pfxSaveKeyPairExistingAndTemporary() throws Exception {
        Chain c = new Chain("RSA", null);
        String[] kp = keyPairAndCertificate(c);
        String name = fresh();
        // The save_pfx arguments are disk, path, name, alias, key id, password, user certificate,
        // then the CA certificates.
        ok(TestSupport.call("pfx", "save_pfx", DISK, "", name, "mine", kp[0], "pw1", kp[1], kp[2], kp[3]));
        assertEquals(kp[1], b64((X509Certificate) open("PKCS12", name + ".pfx", "pw1").getCertificate("mine")));

        // the existing key with a new certificate, in a new file with a new password
        KeyStore first = open("PKCS12", name + ".pfx", "pw1");
        // A renewed certificate for the public key already stored in the first file.
        String renewed = b64(TestSupport.certificate("CN=Renewed,O=Test", first.getCertificate("mine").getPublicKey(),
                c.certificates[1], c.keys[1].getPrivate(), false, null));
        String id = ok(TestSupport.call("pfx", "load_key", DISK, "", name, "mine")).get("pfxId").getAsString();
        String copy = fresh();
        // Given a pfxId instead of a kpId, save_pfx asks for the source file's password pw1 and
        // writes the new alias with pw2.
        ok(ask(pw("pw1"), "pfx", "save_pfx", DISK, "", copy, "mine2", id, "pw2", renewed, kp[2], kp[3]));
        KeyStore saved = open("PKCS12", copy + ".pfx", "pw2");
        assertEquals(renewed, b64((X509Certificate) saved.getCertificate("mine2")));
        assertEquals(3, saved.getCertificateChain("mine2").length);
        // The private key must be byte for byte the one in the first file.
        assertArrayEquals(first.getKey("mine", "pw1".toCharArray()).getEncoded(), saved.getKey("mine2", "pw2".toCharArray()).getEncoded());

        String kpId = ok(TestSupport.call("pkcs10", "generate_keypair", "EC", "")).get("kpId").getAsString();
        String temp = fresh();
        // save_temporary_pfx takes a subject in place of certificates and issues the certificate
        // itself.
        ok(TestSupport.call("pfx", "save_temporary_pfx", DISK, "", temp, "tmp", kpId, "pw3", "CN=Temporary"));
        X509Certificate t = (X509Certificate) open("PKCS12", temp + ".pfx", "pw3").getCertificate("tmp");
        assertEquals("CN=Temporary", t.getSubjectX500Principal().getName());
    }

    @Test
    public void ytksListLoadVerifyChangeUnloadSave() throws Exception {
        Chain c = new Chain("EC", null);
        String name = ytksFile(c, "old1");
        String serial = c.certificates[0].getSerialNumber().toString(16);
        assertTrue(ok(TestSupport.call("ytks", "list_certificates", DISK)).get("certificates").toString().contains(serial));
        // The serial abc matches no certificate in the store.
        assertEquals("Сертификат не найден", TestSupport.call("ytks", "load_key", DISK, "", name, "key", "abc").get("message").getAsString());

        String id = loadYtks(name, c.certificates[0]);
        assertFalse(ask(pw("bad"), "ytks", "verify_password", id).get("success").getAsBoolean());
        ok(ask(pw("old1"), "ytks", "verify_password", id));
        ok(ask(pw("old1", "new1", "new1"), "ytks", "change_password", id));
        assertTrue(opens("BKS", name + ".yks", "new1"));
        assertFalse(opens("BKS", name + ".yks", "old1"));

        id = loadYtks(name, c.certificates[0]);
        ok(TestSupport.call("ytks", "unload_key", id));
        // A second unload of the same id fails.
        assertFalse(TestSupport.call("ytks", "unload_key", id).get("success").getAsBoolean());

        String[] kp = keyPairAndCertificate(c);
        String saved = fresh();
        ok(TestSupport.call("ytks", "save_ytks", DISK, "", saved, "key", kp[0], "pw1", kp[1], kp[2], kp[3]));
        X509Certificate user = (X509Certificate) open("BKS", saved + ".yks", "pw1").getCertificate("key");
        // The saved file must load by the issued certificate's serial and unlock with pw1.
        ok(ask(pw("pw1"), "ytks", "verify_password", loadYtks(saved, user)));
    }

    @Test
    public void wrongOrMismatchedPasswordLeavesTheFileAsItWas() throws Exception {
        Chain c = new Chain("RSA", null);
        File pfx = new File(DISK, pfxFile(c, "right") + ".pfx");
        File yks = new File(DISK, ytksFile(c, "right") + ".yks");
        byte[] pfxBytes = Files.readAllBytes(pfx.toPath());
        byte[] yksBytes = Files.readAllBytes(yks.toPath());

        String pfxId = loadPfx(pfx.getName().replace(".pfx", ""));
        // A wrong old password ends the change before the new passwords are asked for.
        assertFalse(ask(pw("wrong"), "pfx", "change_password", pfxId).get("success").getAsBoolean());
        // A correct old password with two differing new ones is refused with its own message.
        assertEquals("Новые пароли не соответствуют",
                ask(pw("right", "a1", "b2"), "pfx", "change_password", pfxId).get("message").getAsString());
        String ytksId = loadYtks(yks.getName().replace(".yks", ""), c.certificates[0]);
        assertFalse(ask(pw("wrong"), "ytks", "change_password", ytksId).get("success").getAsBoolean());

        assertArrayEquals(pfxBytes, Files.readAllBytes(pfx.toPath()));
        assertArrayEquals(yksBytes, Files.readAllBytes(yks.toPath()));
    }
}
