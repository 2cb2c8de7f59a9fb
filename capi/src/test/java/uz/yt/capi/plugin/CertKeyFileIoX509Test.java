/*
 * Exercises the certkey, fileio and x509 plugins through TestSupport.call, which takes a plugin
 * name, a method name and string arguments and returns a JSON answer with a success flag. Test
 * keys are written under TestSupport.HOME, either in its root or in a DSKEYS subfolder, as a DER
 * certificate (.cer) beside a DER private key (.prk). They are then listed, loaded by disk,
 * relative path, name and hex serial, and unloaded again. The keyId that load_key returns is the
 * handle later calls use, so the x509 chain lookup must follow a load. Names carry
 * System.nanoTime() so that files from separate runs in the same home do not collide.
 */
package uz.yt.capi.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import uz.yt.capi.TestSupport;

public class CertKeyFileIoX509Test {

    private static final String HOME = TestSupport.HOME.getAbsolutePath();
    /**
     * A path under HOME that these tests never create, used to get the disk-not-found answer from
     * each plugin.
     */
    private static final String NO_DISK = new File(HOME, "no-disk").getAbsolutePath();

    @Test
    public void certkeyListsLoadsAndUnloadsKeys() throws Exception {
        String name = "ck" + System.nanoTime();
        X509Certificate home = writeKey(TestSupport.HOME, name);
        X509Certificate dskeys = writeKey(new File(TestSupport.HOME, "DSKEYS"), name + "d");
        Files.write(new File(TestSupport.HOME, name + "n.cer").toPath(), home.getEncoded()); // no key beside it

        // Quoting the path makes the match land on a whole JSON string rather than on a prefix of
        // a longer path.
        assertTrue(TestSupport.call("certkey", "list_disks").getAsJsonArray("disks").toString().contains(quoted(HOME)));
        // The per-disk listing and the all-disks listing must both hold the same entries.
        for (JsonObject list : new JsonObject[] {TestSupport.call("certkey", "list_certificates", HOME),
                TestSupport.call("certkey", "list_all_certificates")}) {
            String certificates = list.getAsJsonArray("certificates").toString();
            // The match relies on the JSON field order path, name, serialNumber. A key in the HOME
            // root has an empty path, and the serial is lower-case hex from
            // BigInteger.toString(16).
            assertTrue(certificates, certificates.contains("\"path\":\"\",\"name\":" + quoted(name) + ",\"serialNumber\":"
                    + quoted(home.getSerialNumber().toString(16))));
            // A key in a subfolder is listed with the folder name as its path.
            assertTrue(certificates, certificates.contains("\"path\":\"DSKEYS\",\"name\":" + quoted(name + "d")));
            assertFalse(certificates.contains(quoted(name + "n")));
        }
        assertEquals("Диск не найден", message(TestSupport.call("certkey", "list_certificates", NO_DISK)));

        String serial = dskeys.getSerialNumber().toString(16);
        // The load_key arguments are disk, relative path, file name without extension, and hex
        // serial.
        JsonObject loaded = TestSupport.call("certkey", "load_key", HOME, "DSKEYS", name + "d", serial);
        assertEquals("CERTIFICATE_AND_PRIVATE_KEY", loaded.get("type").getAsString());
        String keyId = loaded.get("keyId").getAsString();
        assertTrue(TestSupport.call("certkey", "load_key", HOME, "", name, home.getSerialNumber().toString(16)).get("success").getAsBoolean());
        // A path of tmp, where this key was not written, is answered with the invalid-path
        // message.
        assertEquals("Аргумент 'path' недействителен", message(TestSupport.call("certkey", "load_key", HOME, "tmp", name, serial)));
        assertEquals("Диск не найден", message(TestSupport.call("certkey", "load_key", NO_DISK, "", name, serial)));
        // A name that tries to climb out of the folder with ../ is refused before any file is
        // read.
        assertEquals("Аргумент 'name' недействителен",
                message(TestSupport.call("certkey", "load_key", HOME, "DSKEYS", "../" + name, serial)));

        assertTrue(TestSupport.call("certkey", "unload_key", keyId).get("success").getAsBoolean());
        // A second unload of the same id fails, so the first unload removed the id from the
        // session.
        assertEquals("Идентификатор ключа типа 'CERTIFICATE_AND_PRIVATE_KEY' не найден",
                message(TestSupport.call("certkey", "unload_key", keyId)));
    }

    @Test
    public void fileioLoadsFilesAndWritesOnlyMakerSignedZips() throws Exception {
        File file = new File(TestSupport.HOME, "f" + System.nanoTime() + ".txt");
        // The file holds a single byte; only its existence matters to load_file.
        Files.write(file.toPath(), new byte[] {1});
        JsonObject loaded = TestSupport.call("fileio", "load_file", file.getAbsolutePath());
        assertEquals("FILE", loaded.get("type").getAsString());
        // The session for fileId stores the File under the $$FILE key. File.equals compares paths,
        // so the stored path must match the one passed in.
        assertEquals(file, TestSupport.SESSIONS.getSessionData(loaded.get("fileId").getAsString()).get("$$FILE"));
        assertEquals("Файл не существует", message(TestSupport.call("fileio", "load_file", file.getAbsolutePath() + ".x")));
        // A directory path gets the same answer as a missing file.
        assertEquals("Файл не существует", message(TestSupport.call("fileio", "load_file", HOME)));

        String entry = "z" + System.nanoTime() + ".txt";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The stream is closed before toByteArray so that the zip's central directory is already
        // written.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(new byte[] {2});
        }
        String zip64 = Base64.getEncoder().encodeToString(zip.toByteArray());
        // write_file takes a disk, a base64 zip and a hex signature. Here the signature 00ff is
        // refused.
        assertEquals("Подпись файла недействительна", message(TestSupport.call("fileio", "write_file", HOME, zip64, "00ff")));
        // Refusing the signature must leave the zip entry unextracted in HOME.
        assertFalse(new File(TestSupport.HOME, entry).exists());
        assertEquals("Диск не найден", message(TestSupport.call("fileio", "write_file", NO_DISK, zip64, "00ff")));
    }

    @Test
    public void x509GivesChainOfLoadedKeyAndVerifiesIssuer() throws Exception {
        TestSupport.Chain chain = new TestSupport.Chain("EC", null);
        String name = "x" + System.nanoTime();
        writeKey(TestSupport.HOME, name, chain.certificates[0], chain.keys[0]);
        String keyId = TestSupport.call("certkey", "load_key", HOME, "", name, chain.certificates[0].getSerialNumber().toString(16))
                .get("keyId").getAsString();
        JsonArray certificates = TestSupport.call("x509", "get_certificate_chain", keyId).getAsJsonArray("certificates");
        // Only the user certificate was written to disk, so the chain of this key holds one entry.
        assertEquals(1, certificates.size());
        assertEquals(base64(chain.certificates[0]), certificates.get(0).getAsString());
        assertEquals("Ключ по идентификатору не найден", message(TestSupport.call("x509", "get_certificate_chain", "nope")));

        String user = base64(chain.certificates[0]);
        assertTrue(TestSupport.call("x509", "verify_certificate", user, base64(chain.certificates[1])).get("success").getAsBoolean());
        JsonObject wrong = TestSupport.call("x509", "verify_certificate", user, base64(chain.certificates[2]));
        assertFalse(wrong.get("success").getAsBoolean());
        // On failure the answer names the exception by its simple class name.
        assertEquals("SignatureException", wrong.get("exception").getAsString());
    }

    /**
     * Writes a fresh EC key pair with a certificate signed by its own private key with no issuer
     * certificate, and returns that certificate.
     */
    private static X509Certificate writeKey(File dir, String name) throws Exception {
        KeyPair keys = TestSupport.keyPair("EC");
        X509Certificate certificate = TestSupport.certificate("CN=" + name, keys.getPublic(), null, keys.getPrivate(), false, null);
        writeKey(dir, name, certificate, keys);
        return certificate;
    }

    private static void writeKey(File dir, String name, X509Certificate certificate, KeyPair keys) throws Exception {
        // mkdirs creates DSKEYS on first use and does nothing if it exists.
        dir.mkdirs();
        Files.write(new File(dir, name + ".cer").toPath(), certificate.getEncoded());
        Files.write(new File(dir, name + ".prk").toPath(), keys.getPrivate().getEncoded());
    }

    private static String base64(X509Certificate certificate) throws Exception {
        return Base64.getEncoder().encodeToString(certificate.getEncoded());
    }

    /**
     * Adds no escaping, which is enough for the plain names and paths used here.
     */
    private static String quoted(String text) {
        return "\"" + text + "\"";
    }

    /**
     * Asserts that the call failed, showing the whole answer if it did not, and then returns its
     * message.
     */
    private static String message(JsonObject answer) {
        assertFalse(answer.toString(), answer.get("success").getAsBoolean());
        return answer.get("message").getAsString();
    }
}
