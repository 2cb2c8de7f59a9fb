/*
 * Exercises the plugin framework: dispatching calls by plugin name, function name and argument
 * count through TestSupport.call, and finding functions by plugin and function version on the
 * nested Versioned plugin from raw JSON. It also covers asking for a PFX password through the
 * dialog, keeping it in session data with an expiry and dropping it when wrong, and SessionManager
 * expiry by TTL. The password tests change the static PasswordFrameController.TIMEOUT and restore
 * it in finally. TestSupport.answerPassword returns a thread that is joined after each call it
 * serves.
 */
package uz.yt.capi.spi.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.Test;

import uz.yt.capi.TestSupport;
import uz.yt.capi.gui.controller.PasswordFrameController;
import uz.yt.capi.spi.plugin.annotation.Arg;
import uz.yt.capi.spi.plugin.annotation.Func;
import uz.yt.capi.spi.plugin.dto.SessionData;
import uz.yt.capi.spi.plugin.exception.FunctionException;
import uz.yt.capi.spi.plugin.json.JsonFailResponse;
import uz.yt.capi.spi.plugin.json.JsonResponse;
import uz.yt.capi.spi.plugin.manager.SessionManager;

public class PluginFrameworkTest {

    /**
     * Password of both the PKCS12 store and its key entry written by loadPfx.
     */
    private static final String PW = "secret1";
    /**
     * Message expected when the dialog is cancelled or times out.
     */
    private static final String CANCELLED = "Ввод пароля отменен";

    /** A plugin with a versioned function, to reach the lookup rules no shipped plugin uses. */
    public static class Versioned extends AbstractPlugin {
        public Versioned() {
            // Registered under the name "t", which the JSON in process selects by; the name "u"
            // finds nothing.
            super("t", "");
        }

        @Func(version = "2")
        public JsonResponse echo(@Arg(name = "a", optional = true) String a) {
            // Returned as a failure response so that message() can read the echoed argument.
            return new JsonFailResponse("echo:" + a);
        }

        @Func
        public JsonResponse boom() {
            // A runtime exception, which the framework turns into a failure answer carrying the
            // simple class name and message.
            throw new IllegalStateException("boom");
        }

        @Func
        public JsonResponse refuse() throws FunctionException {
            // A FunctionException, which process rethrows to the caller instead of answering.
            throw new FunctionException("refused");
        }
    }

    @Test
    public void callIsAnsweredByTheNamedPluginByNameAndArgumentCount() throws Exception {
        String disk = TestSupport.HOME.getAbsolutePath();
        assertEquals("Идентификатор ключа типа 'PFX_KEY_STORE' не найден",
                message(TestSupport.call("pfx", "unload_key", "nope")));
        assertEquals("Идентификатор ключа типа 'CERTIFICATE_AND_PRIVATE_KEY' не найден",
                message(TestSupport.call("certkey", "unload_key", "nope")));
        // no plugin named: the first plugin that has the function answers
        assertEquals("Идентификатор ключа типа 'CERTIFICATE_AND_PRIVATE_KEY' не найден",
                message(TestSupport.call("", "unload_key", "nope")));
        // load_key with three arguments matches no function, so there is no answer at all.
        assertNull(TestSupport.call("certkey", "load_key", disk, "", "name"));
        // An empty second argument is accepted in other load_key calls, so the rejected one is the
        // blank name, numbered from zero as #2.
        assertEquals("Обнаружен недействительный аргумент #2",
                message(TestSupport.call("certkey", "load_key", disk, "", " ", "1")));
        assertNull(TestSupport.call("certkey", "no_such_function"));
        assertNull(TestSupport.call("nosuchplugin", "list_disks"));
    }

    @Test
    public void passwordDialogGoesOnCancelsAndTimesOut() throws Exception {
        String id = loadPfx();
        // Kept so that finally can restore the shared static for other tests.
        int timeout = PasswordFrameController.TIMEOUT;
        PasswordFrameController.TIMEOUT = 5000;
        try {
            Thread answer = TestSupport.answerPassword(PW, false);
            // Signing asks for the password, answered here without "remember".
            assertTrue(sign(id).get("success").getAsBoolean());
            answer.join();
            // kept for a minute: no dialog now (an unanswered one would cancel the call)
            assertTrue(sign(id).get("signature_hex").getAsString().length() > 0);

            // A null answer cancels the dialog.
            answer = TestSupport.answerPassword(null, false);
            assertEquals(CANCELLED, message(TestSupport.call("pfx", "verify_password", id)));
            answer.join();

            // unanswered, the dialog cancels itself after the timeout
            PasswordFrameController.TIMEOUT = 3000;
            // TIMEOUT is 3000 ms here; the 10 s bound shows the call returned through the timeout
            // rather than hanging.
            long start = System.currentTimeMillis();
            assertEquals(CANCELLED, message(TestSupport.call("pfx", "verify_password", id)));
            assertTrue(System.currentTimeMillis() - start < 10000);
        } finally {
            PasswordFrameController.TIMEOUT = timeout;
        }
    }

    @Test
    public void passwordIsKeptSixHoursWhenRememberedElseOneMinuteAndForgottenWhenWrong() throws Exception {
        String id = loadPfx();
        SessionData data = TestSupport.SESSIONS.getSessionData(id);
        Thread answer = TestSupport.answerPassword(PW, false);
        assertTrue(sign(id).get("success").getAsBoolean());
        answer.join();
        // Not remembered: kept for one minute.
        assertExpiresInMinutes(1, data);

        answer = TestSupport.answerPassword(PW, true);
        assertTrue(TestSupport.call("pfx", "verify_password", id).get("success").getAsBoolean());
        answer.join();
        assertEquals(PW, data.get("$$PASSWORD"));
        // Remembered: kept for 360 minutes, six hours.
        assertExpiresInMinutes(360, data);

        // an expired password is asked again
        data.put("$$PASSWORD_EXPIRES_AT", System.currentTimeMillis() - 1000);
        answer = TestSupport.answerPassword(PW, false);
        assertTrue(sign(id).get("success").getAsBoolean());
        answer.join(3000);
        assertFalse(answer.isAlive());

        // a wrong password is not kept
        answer = TestSupport.answerPassword("wrong", true);
        assertFalse(TestSupport.call("pfx", "verify_password", id).get("success").getAsBoolean());
        answer.join();
        assertNull(data.get("$$PASSWORD"));
        assertNull(data.get("$$PASSWORD_EXPIRES_AT"));
    }

    @Test
    public void functionIsFoundByPluginVersionAndArgumentCount() throws Exception {
        // The name is trimmed, and the single empty argument reaches the optional parameter as "",
        // giving "echo:".
        assertEquals("echo:", message(process("{'name':' echo ','arguments':['']}")));
        assertEquals("echo:x", message(process("{'plugin':'t','name':'echo','version':'2','arguments':['x']}")));
        // pluginVersion "2" is accepted and "3" is not.
        assertEquals("echo:x", message(process("{'name':'echo','pluginVersion':'2','version':'2','arguments':['x']}")));
        // echo is declared as version 2, so asking for version 1 finds nothing.
        assertNull(process("{'name':'echo','version':'1','arguments':['x']}"));
        assertNull(process("{'name':'echo','pluginVersion':'3','version':'2','arguments':['x']}"));
        assertNull(process("{'plugin':'u','name':'echo','arguments':['x']}"));
        // With no arguments echo is not found even though its parameter is optional: the argument
        // count must match.
        assertNull(process("{'name':'echo','arguments':[]}"));
        assertNull(process("{'name':'','arguments':[]}"));
        JsonObject failed = process("{'name':'boom'}");
        assertFalse(failed.get("success").getAsBoolean());
        assertEquals("IllegalStateException", failed.get("exception").getAsString());
        assertEquals("boom", failed.get("message").getAsString());
        try {
            process("{'name':'refuse'}");
            fail("FunctionException expected");
        } catch (FunctionException e) {
            assertEquals("refused", e.getMessage());
        }
    }

    @Test
    public void sessionDataWithTtlExpiresAndWithoutStays() {
        SessionManager sessions = new SessionManager();
        SessionData gone = new SessionData();
        gone.put("$TYPE", SessionManager.Type.FILE.name());
        // A TTL of 0 minutes expires at once, so goneId no longer resolves; data without a TTL
        // stays.
        gone.put("$$TTL_MINUTES", 0);
        String goneId = sessions.setSessionData(gone);
        SessionData kept = new SessionData();
        kept.put("$TYPE", SessionManager.Type.CRL.name());
        kept.put("$$TTL_MINUTES", 2);
        String keptId = sessions.setSessionData(kept);
        SessionData forever = new SessionData();
        forever.put("$TYPE", SessionManager.Type.KEY_PAIR.name());
        String foreverId = sessions.setSessionData(forever);

        assertFalse(goneId.equals(keptId));
        assertNull(sessions.getSessionData(goneId));
        assertNull(sessions.getSessionDataType(goneId));
        assertEquals(SessionManager.Type.CRL, sessions.getSessionDataType(keptId));
        assertEquals(SessionManager.Type.KEY_PAIR, sessions.getSessionDataType(foreverId));
        sessions.unsetSessionData(keptId);
        assertNull(sessions.getSessionData(keptId));
        assertNotNull(sessions.getSessionData(foreverId));
    }

    private static JsonObject process(String json) throws Exception {
        // Single quotes are turned into double quotes to make valid JSON; a null response means
        // nothing was found, otherwise Gson converts it so it can be checked like a call answer.
        JsonResponse response = new Versioned().process(json.replace('\'', '"'));
        return response == null ? null : new Gson().toJsonTree(response).getAsJsonObject();
    }

    private static String message(JsonObject answer) {
        // Only failure answers carry the message these tests compare.
        assertFalse(answer.toString(), answer.get("success").getAsBoolean());
        return answer.get("message").getAsString();
    }

    private static JsonObject sign(String id) throws Exception {
        // Signing fixed base64 data with the given PFX id.
        return TestSupport.call("cryptoauth", "get_signature", "ZGF0YQ==", id);
    }

    private static void assertExpiresInMinutes(int minutes, SessionData data) {
        long left = (Long) data.get("$$PASSWORD_EXPIRES_AT") - System.currentTimeMillis();
        // The accepted window is (minutes·60000 − 10000, minutes·60000]; one minute gives 50,001
        // to 60,000 ms, allowing 10 s for the call itself.
        assertTrue(left + " ms", left > minutes * 60000L - 10000 && left <= minutes * 60000L);
    }

    private static String loadPfx() throws Exception {
        KeyPair keys = TestSupport.keyPair("EC");
        Certificate certificate = TestSupport.certificate("CN=Pfx", keys.getPublic(), null, keys.getPrivate(), false, null);
        KeyStore store = KeyStore.getInstance("PKCS12", TestSupport.PROVIDER);
        store.load(null, null);
        store.setKeyEntry("k", keys.getPrivate(), PW.toCharArray(), new Certificate[] {certificate});
        // A unique file name for each call, so tests never load one another's PFX.
        String name = "pw" + System.nanoTime();
        try (FileOutputStream out = new FileOutputStream(new File(TestSupport.HOME, name + ".pfx"))) {
            store.store(out, PW.toCharArray());
        }
        // The last argument "k" is the alias given to the key entry above.
        JsonObject loaded = TestSupport.call("pfx", "load_key", TestSupport.HOME.getAbsolutePath(), "", name, "k");
        assertTrue(loaded.toString(), loaded.get("success").getAsBoolean());
        return loaded.get("pfxId").getAsString();
    }
}
