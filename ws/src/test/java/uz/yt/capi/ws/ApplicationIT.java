/*
 * Starts the built jar, named by the jar system property, as a separate process and checks it from
 * outside: its -version output, its tray window, the version, apidoc and apikey calls and origin
 * checks over a WebSocket on port 64646, the page and icon over HTTP, and the same page and
 * WebSocket over TLS on port 64443. start runs once before all tests and blocks until both ports
 * accept connections; stop ends the process and fails if it had already exited. Each WebSocket
 * check goes through ws, which opens a fresh connection, sends one JSON text and parses the first
 * reply. The TLS checks trust the keystore read by reflection from Application's private fields.
 */
package uz.yt.capi.ws;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.ClientProperties;
import org.glassfish.tyrus.client.SslEngineConfigurator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The built jar started as the README says (the test JVM runs under xvfb-run with trayer). */
public class ApplicationIT {
    /**
     * WS is the plain WebSocket endpoint; PAGE is the title the served page must carry.
     */
    static final String WS = "ws://127.0.0.1:64646/service/cryptapi", PAGE = "E-IMZO-v3.37";
    static Process app;

    @BeforeClass
    public static void start() throws Exception {
        // Fails early if something already listens on 64646, since the checks would otherwise talk
        // to that process and not to the one started here.
        assertFalse("port 64646 already taken", open(64646));
        String jar = System.getProperty("jar");
        // Output and errors go to one log file beside the jar, kept for reading after a run.
        app = new ProcessBuilder(java(), "-jar", jar).redirectErrorStream(true).redirectOutput(new File(jar + ".log")).start();
        // Polls every 200 ms for up to 60 s until both the plain and the TLS port accept
        // connections.
        waitFor(() -> open(64646) && open(64443));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Liveness is read before destroy; false here means the program exited on its own during
        // the tests.
        boolean alive = app.isAlive();
        app.destroy();
        app.waitFor(10, TimeUnit.SECONDS);
        assertTrue("the program stays up", alive);
    }

    @Test
    public void printsVersion() throws Exception {
        // A second, short-lived process: it must print just the version and exit with 0.
        Process p = new ProcessBuilder(java(), "-jar", System.getProperty("jar"), "-version").start();
        assertEquals("3.37", new String(p.getInputStream().readAllBytes()).trim());
        assertEquals(0, p.waitFor());
    }

    @Test
    public void listensAndShowsTrayIcon() throws Exception {
        waitFor(() -> {
            // Lists the X window tree and looks for the embedded frame the tray icon makes,
            // retrying until it shows or 60 s pass.
            Process x = new ProcessBuilder("xwininfo", "-root", "-tree").start();
            return new String(x.getInputStream().readAllBytes()).contains("\"JavaEmbeddedFrame\": (\"uz-yt-capi-ws-Application\"");
        });
        assertTrue(app.isAlive());
    }

    @Test
    public void versionAndApidoc() throws Exception {
        // A call without a plugin field reaches a built-in function; version gives major and minor
        // as strings.
        JsonObject v = ws(WS, null, "{\"name\":\"version\"}").getAsJsonObject();
        assertEquals("3", v.get("major").getAsString());
        assertEquals("37", v.get("minor").getAsString());
        List<String> names = new ArrayList<>();
        // apidoc answers with an array of plugins, each with a name and functions; every function
        // must name its own plugin, and the names must match in this exact order.
        for (JsonElement p : ws(WS, null, "{\"name\":\"apidoc\"}").getAsJsonArray()) {
            String name = p.getAsJsonObject().get("name").getAsString();
            names.add(name);
            for (JsonElement f : p.getAsJsonObject().getAsJsonArray("functions")) {
                assertEquals(name, f.getAsJsonObject().get("plugin").getAsString());
            }
        }
        assertEquals(List.of("certkey", "pfx", "ytks", "ftjc", "truststore", "truststore-ftjc", "crl", "x509",
                "pkcs7", "pkcs10", "cryptoauth", "tsaclient", "fileio"), names);
    }

    @Test
    public void apikeyAndOrigin() throws Exception {
        // Two arguments, a domain and a key, reach apikey and are refused for that domain, while
        // three or none are answered as an unknown function, so the argument count decides whether
        // the function matches.
        fails("API-key для домена example.com недействителен.", ws(WS, null, "{\"name\":\"apikey\",\"arguments\":[\"example.com\",\"00\"]}"));
        fails("Функция не найдена", ws(WS, null, "{\"name\":\"apikey\",\"arguments\":[\"example.com\",\"00\",\"x.com\"]}"));
        fails("Функция не найдена", ws(WS, null, "{\"name\":\"apikey\"}"));
        String list = "{\"plugin\":\"certkey\",\"name\":\"list_disks\"}";
        // A plugin call from an origin with no valid key is refused; with no Origin header at all
        // the domain cannot be identified, a different message.
        fails("API-key для домена недействителен.", ws(WS, "http://example.com", list));
        fails("Не удалось идентифицировать домен.", ws(WS, null, list));
    }

    @Test
    public void pageIconAndNotFound() throws Exception {
        HttpURLConnection c = get("http://127.0.0.1:64646/");
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("<title>" + PAGE + "</title>"));
        c = get("http://127.0.0.1:64646/icon.png");
        assertEquals(200, c.getResponseCode());
        // The icon must equal byte for byte the icon.png resource beside Application; other names,
        // even a class file of the same package, give 404.
        assertArrayEquals(Application.class.getResourceAsStream("icon.png").readAllBytes(), c.getInputStream().readAllBytes());
        assertEquals(404, get("http://127.0.0.1:64646/nothing.png").getResponseCode());
        assertEquals(404, get("http://127.0.0.1:64646/Application.class").getResponseCode());
    }

    @Test
    public void pageAndWebSocketOverTls() throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) get("https://127.0.0.1:64443/");
        // The handshake checks the server certificate against the embedded keystore and not the
        // JVM's default trust store.
        c.setSSLSocketFactory(tls().getSocketFactory());
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains(PAGE));
        assertEquals("37", ws("wss://127.0.0.1:64443/service/cryptapi", null, "{\"name\":\"version\"}").getAsJsonObject().get("minor").getAsString());
    }

    static void fails(String message, JsonElement answer) {
        // A failed call answers success false with a message that must match exactly.
        assertFalse(answer.getAsJsonObject().get("success").getAsBoolean());
        assertEquals(message, answer.getAsJsonObject().get("message").getAsString());
    }

    /** One call over a fresh WebSocket; origin null: no Origin header. */
    static JsonElement ws(String url, String origin, String message) throws Exception {
        ClientManager client = ClientManager.createClient();
        if (url.startsWith("wss")) {
            // Only wss URLs get the TLS engine configuration.
            client.getProperties().put(ClientProperties.SSL_ENGINE_CONFIGURATOR, new SslEngineConfigurator(tls()));
        }
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
            @Override
            public void beforeRequest(Map<String, List<String>> headers) {
                // Drops any Origin header the client adds by itself, in any letter case, so null
                // really sends none and a given origin is the only value.
                headers.keySet().removeIf(h -> h.equalsIgnoreCase("origin"));
                if (origin != null) {
                    headers.put("Origin", List.of(origin));
                }
            }
        }).build();
        Session session = client.connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session s, EndpointConfig c) {
                // Replies arrive on the client's thread and are queued for the test thread.
                s.addMessageHandler(String.class, answers::add);
            }
        }, config, URI.create(url));
        session.getBasicRemote().sendText(message);
        // Waits up to 30 s; null means no reply, reported by the assertion after the session is
        // closed.
        String answer = answers.poll(30, TimeUnit.SECONDS);
        session.close();
        client.shutdown();
        assertNotNull("no answer to " + message, answer);
        // Parses any JSON value, since version answers with an object and apidoc with an array.
        return new Gson().getAdapter(JsonElement.class).fromJson(answer);
    }

    /** Trusts what the program's embedded keystore trusts (as Application.startSsl loads it). */
    static SSLContext tls() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        // The keystore sits Base64-encoded in KEYSTORE_64 and opens with the KEYSTORE_DIGEST_KEY
        // password.
        ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(field("KEYSTORE_64"))), field("KEYSTORE_DIGEST_KEY").toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No key managers, as the client presents no certificate; only the keystore's trust
        // managers are set.
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    static String field(String name) throws Exception {
        // get(null) works here only because the field read is static.
        Field f = Application.class.getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(null);
    }

    static HttpURLConnection get(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    static boolean open(int port) {
        // A completed TCP connect means something listens; any exception, such as a refused
        // connection, counts as closed.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        // The deadline is 60 s from the first try; an exception from the check ends the wait at
        // once.
        for (long until = System.currentTimeMillis() + 60000; !check.ok(); Thread.sleep(200)) {
            assertTrue("timed out", System.currentTimeMillis() < until);
        }
    }

    static String java() {
        // Runs the program on the same Java as the tests.
        return System.getProperty("java.home") + "/bin/java";
    }
}
