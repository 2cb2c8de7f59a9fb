package uz.yt.capi.ws;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;

import java.awt.CheckboxMenuItem;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.TrayIcon.MessageType;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JOptionPane;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.encoders.Base64;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.HttpResponsePacket;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.memory.HeapBuffer;
import org.glassfish.grizzly.memory.HeapMemoryManager;
import org.glassfish.tyrus.server.Server;

import uz.yt.capi.gui.controller.Notifier;
import uz.yt.capi.gui.controller.NotifyType;
import uz.yt.capi.spi.plugin.AbstractPlugin;
import uz.yt.capi.spi.plugin.Plugin;
import uz.yt.capi.spi.plugin.manager.PluginHandler;
import uz.yt.capi.spi.plugin.manager.PluginManager;
import uz.yt.capi.spi.plugin.manager.SessionManager;
import uz.yt.capi.utils.CommonUtils;
import uz.yt.capi.ws.endpoint.ServiceProviderEndpoint;
import uz.yt.capi.ws.factory.SessionManagerFactory;
import uz.yt.capi.ws.mock.MockFTJCPlugin;
import uz.yt.capi.ws.tunnel.SslTunnel;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * All members are static, so the class is never instantiated and the tray icon, provider and
 * plugin manager live for the whole process.
 */
public class Application {

    private static final Logger LOG = Logger.getLogger(Application.class.getName());
    private static final ResourceBundle bundle = ResourceBundle.getBundle("version");
    /**
     * Drops the snapshot suffix from the bundled version, so "1.2.3-SNAPSHOT" becomes "1.2.3"; the
     * result labels the tray, the menu and the served pages.
     */
    public static final String VERSION = bundle.getString("version").replace("-SNAPSHOT", "");
    private static final InetSocketAddress WS_ADDR = new InetSocketAddress("127.0.0.1", 64646);
    private static final InetSocketAddress WSS_ADDR = new InetSocketAddress("127.0.0.1", 64443);
    private static final String WSS_URL = "https://" + WSS_ADDR.getAddress().getHostAddress() + ":" + WSS_ADDR.getPort() + "/";
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes, passed to Tyrus as the largest incoming message buffer.
     */
    private static final int TYRUS_INCOMING_BUFFER_SIZE = 64 * 1024 * 1024;
    /**
     * Assigned once in main before the server starts, so code reached through the WebSocket
     * endpoint can rely on it being set.
     */
    public static PluginManager PLUGIN_MANAGER;

    public static void main(String[] args) {
        // Only the exact single argument -version prints the version and exits; any other
        // arguments fall through to a normal start.
        if (args.length == 1 && args[0].equals("-version")) {
            System.out.println(VERSION);
            return;
        }
        // Reuses a provider already registered as "BC"; otherwise a new one is passed to both
        // configure methods before it is registered, so PROVIDER is never null after this block.
        PROVIDER = Security.getProvider("BC");
        if (PROVIDER == null) {
            BouncyCastleProvider bcp = new BouncyCastleProvider();
            YTProvider.configure(bcp);
            uz.yt.pkix.old.jcajce.provider.YTProvider.configure(bcp);
            Security.addProvider(bcp);
            PROVIDER = bcp;
        }
        SessionManager sessionManager = SessionManagerFactory.getSessionManager();
        PLUGIN_MANAGER = new PluginManager(PROVIDER, sessionManager, new Notifier() {
            @Override
            public void send(String caption, String text, NotifyType type) {
                // Maps each NotifyType to the matching tray message type; an unmapped constant
                // raises AssertionError rather than showing a message of the wrong kind.
                TrayIcon.MessageType mt;
                switch (type) {
                    case ERROR:
                        mt = TrayIcon.MessageType.ERROR;
                        break;
                    case WARNING:
                        mt = TrayIcon.MessageType.WARNING;
                        break;
                    case INFO:
                        mt = TrayIcon.MessageType.INFO;
                        break;
                    case NONE:
                        mt = TrayIcon.MessageType.NONE;
                        break;
                    default:
                        throw new AssertionError(type.name());
                }
                // A warning whose caption is the password caption never shows its own text: on
                // macOS a fixed hint about the password window is shown instead, and on other
                // systems nothing is shown.
                if (type.equals(NotifyType.WARNING) && caption.equals("Пароль")) {
                    if (CommonUtils.isMac()) {
                        displayMessage("Введите пароль",
                                "Если окно пароля не отображается, сверните окно браузера", mt);
                    }
                    return;
                }
                displayMessage(caption, text, mt);
            }
        }, new PluginHandler() {
            @Override
            public Plugin createInstance(Class<? extends AbstractPlugin> pluginClass) throws InstantiationException, IllegalAccessException {
                // On Windows the plugin class whose simple name is FTJCPlugin is replaced by a
                // MockFTJCPlugin; every other class is built through Class.newInstance, which
                // needs an accessible no-argument constructor.
                if (pluginClass.getSimpleName().equals("FTJCPlugin") && CommonUtils.isWindows()) {
                    return new MockFTJCPlugin();
                }
                return pluginClass.newInstance();
            }
        });
        Map<String, Object> properties = new HashMap<>();
        properties.put("org.glassfish.tyrus.incomingBufferSize", TYRUS_INCOMING_BUFFER_SIZE);
        Server server = new Server(WS_ADDR.getHostString(), WS_ADDR.getPort(),
                "/service", properties,
                ServiceProviderEndpoint.class);
        try {
            // The WebSocket server starts first, so a port already in use fails here, before the
            // tray icon or tunnel exist.
            server.start();
            initTray();
            addCustomHandler(server);
            checkProxy(true);
            startSsl();
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, null, t);
            // A BindException, thrown directly or as the direct cause, gets the "already running
            // or ports busy" warning naming both ports; any other failure shows its class name and
            // message. Both cases are logged first.
            if (!(t.getClass().equals(BindException.class) || (t.getCause() != null
                    && t.getCause().getClass().equals(BindException.class)))) {
                JOptionPane.showMessageDialog(null,
                        t.getClass().getSimpleName() + ": " + t.getMessage(),
                        "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }
            JOptionPane.showMessageDialog(null, "Приложение E-IMZO уже запущено или порты "
                    + WS_ADDR.getPort() + "," + WSS_ADDR.getPort() + " открыты другим приложением.", "Внимание", JOptionPane.WARNING_MESSAGE);
            return; // application already launched
        } finally {
            // The finally runs whichever branch ran, including after the returns in the catch, so
            // the server is always stopped and the JVM exits with status 1 once the steps above
            // finish.
            server.stop();
            System.exit(1);
        }
    }

    /**
     * Written only by the tray checkbox; it starts false and follows the checkbox state.
     */
    public static boolean ASK_PERMISSION_MODE = false;

    /**
     * Warns at most once when the system routes the local TLS address through a non-direct proxy.
     * alert true shows a blocking dialog (used at startup); false shows a tray message (used from
     * the menu). It does nothing outside Windows.
     */
    private static void checkProxy(boolean alert) {
        if (!CommonUtils.isWindows()) {
            return;
        }
        // Makes the default ProxySelector consult the operating system's proxy settings, so the
        // check below reflects the system configuration.
        System.setProperty("java.net.useSystemProxies", "true");
        List<Proxy> proxyList = ProxySelector.getDefault().select(URI.create(WSS_URL));
        for (Proxy p : proxyList) {
            if (!p.type().equals(Proxy.Type.DIRECT)) {
                if (alert) {
                    JOptionPane.showMessageDialog(null, "Для корректной работы E-IMZO добавьте домен localhost и IP-адрес 127.0.0.1 в список исключений \n"
                            + "в настройках прокси сервера системы через браузер Internet Explorer.", "Внимание", JOptionPane.WARNING_MESSAGE);
                } else {
                    displayMessage("Внимание", "Для корректной работы E-IMZO добавьте домен localhost и IP-адрес 127.0.0.1 в список исключений \n"
                            + "в настройках прокси сервера системы через браузер Internet Explorer.", MessageType.WARNING);
                }
                // Stops after the first non-direct proxy so the user sees one warning even when
                // several proxies are listed.
                break;
            }
        }
    }

    /**
     * Decodes the embedded key store and uses the same store both as key material and as trust
     * anchors for the tunnel. The root certificate is installed before the tunnel starts, and any
     * exception reaches the startup handler in main.
     */
    private static void startSsl() throws NoSuchAlgorithmException, InterruptedException,
            KeyStoreException, KeyManagementException, IOException, CertificateException, UnrecoverableKeyException,
            NoSuchProviderException, OperatorCreationException {
        byte[] ks = Base64.decode(KEYSTORE_64);
        ByteArrayInputStream bis = new ByteArrayInputStream(ks);
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // The same password opens the store here and unlocks its key in the next init; a wrong
        // password fails here with IOException.
        keyStore.load(bis, KEYSTORE_DIGEST_KEY.toCharArray());

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_DIGEST_KEY.toCharArray());

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        tryInstallRoot(keyStore);
        SslTunnel tunnel = new SslTunnel(WSS_ADDR, WS_ADDR, tmf, kmf);
        tunnel.start();
    }

    /**
     * Copies the certificate stored under alias "trust" into the Windows root store under alias
     * YTCAPIWS, writing only when that alias is missing or holds different encoded bytes. Every
     * failure, including a platform with no Windows-ROOT store, is only logged, so startSsl goes
     * on to start the tunnel.
     */
    private static void tryInstallRoot(KeyStore keyStore) {
        try {
            X509Certificate root = CommonUtils.convert(keyStore.getCertificate("trust").getEncoded(), PROVIDER);
            KeyStore wks = KeyStore.getInstance("Windows-ROOT");
            wks.load(null, null);
            String alias = "YTCAPIWS";
            Certificate cert = wks.getCertificate(alias);
            if (cert == null) {
                wks.setCertificateEntry(alias, root);
            } else {
                // Comparing DER encodings skips a rewrite when an identical certificate is already
                // present.
                if (!Arrays.equals(cert.getEncoded(), root.getEncoded())) {
                    wks.setCertificateEntry(alias, root);
                }
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, null, t);
        }
    }

    /**
     * Builds the tray icon and its menu only where a system tray exists; otherwise, or when
     * loading icon.png fails, TRAY_ICON stays null and the failure is only logged.
     */
    private static void initTray() {
        try {
            if (SystemTray.isSupported()) {
                SystemTray tray = SystemTray.getSystemTray();
                Image icon = ImageIO.read(Application.class.getResourceAsStream("icon.png"));
                PopupMenu menu = new PopupMenu();

                MenuItem installCert = new MenuItem("Установить сертификат E-IMZO");
                installCert.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            byte[] ks = Base64.decode(KEYSTORE_64);
                            ByteArrayInputStream bis = new ByteArrayInputStream(ks);
                            KeyStore keyStore = KeyStore.getInstance("JKS");
                            keyStore.load(bis, KEYSTORE_DIGEST_KEY.toCharArray());
                            X509Certificate root = CommonUtils.convert(keyStore.getCertificate("trust").getEncoded(), PROVIDER);
                            KeyStore wks = KeyStore.getInstance("Windows-ROOT");
                            wks.load(null, null);
                            String alias = "YTCAPIWS";
                            Certificate cert = wks.getCertificate(alias);
                            boolean update = false;
                            if (cert == null) {
                                update = true;
                            } else {
                                if (!Arrays.equals(cert.getEncoded(), root.getEncoded())) {
                                    update = true;
                                }
                            }
                            if (update) {
                                wks.setCertificateEntry(alias, root);
                                displayMessage("Успешно", "Сертификат установлен", MessageType.INFO);
                            } else {
                                displayMessage("Внимание", "Сертификат уже установлен", MessageType.INFO);
                            }
                        } catch (Throwable t) {
                            displayMessage("Ошибка", t.getClass().getSimpleName() + ": " + t.getMessage(), MessageType.ERROR);
                        }
                    }
                });
                menu.add(installCert);

                MenuItem openWSSurl = new MenuItem("Открыть " + WSS_URL);
                openWSSurl.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Re-runs the proxy check as a tray message before opening the browser, so
                        // a misconfigured proxy is pointed out at the moment the page might fail
                        // to load.
                        checkProxy(false);
                        // Desktop is looked up only when supported, and BROWSE is checked
                        // separately; if either is missing, the user gets an "unsupported" message
                        // instead of an exception.
                        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                            try {
                                desktop.browse(URI.create(WSS_URL));
                            } catch (Throwable t) {
                                displayMessage("Ошибка", t.getClass().getSimpleName() + ": " + t.getMessage(), MessageType.ERROR);
                            }
                        } else {
                            displayMessage("Внимание", "Функция не поддерживается данной ОС", MessageType.INFO);
                        }
                    }
                });
                menu.add(openWSSurl);
                menu.addSeparator();

                CheckboxMenuItem permissivMode = new CheckboxMenuItem("Режим разработчика", false);
                permissivMode.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        // SELECTED sets the flag and any other state change clears it, so the
                        // field always matches the checkbox.
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            ASK_PERMISSION_MODE = true;
                        } else {
                            ASK_PERMISSION_MODE = false;
                        }
                    }
                });
                menu.add(permissivMode);
                menu.addSeparator();

                // A label with no listener that shows the running version.
                MenuItem version = new MenuItem("E-IMZO-v" + VERSION);
                menu.add(version);

                // Assigned only after the menu is complete; until then displayMessage silently
                // drops messages.
                TRAY_ICON = new TrayIcon(icon, "E-IMZO-v" + VERSION, menu);
                TRAY_ICON.setImageAutoSize(true);
                tray.add(TRAY_ICON);
            }
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, null, t);
        }
    }

    /**
     * Null when the tray is unsupported, initTray failed, or before initTray runs; displayMessage
     * checks for this.
     */
    private static TrayIcon TRAY_ICON;

    /**
     * Public entry point for tray notifications from anywhere in the program; it does nothing
     * while no tray icon exists, so callers need no checks of their own.
     */
    public static void displayMessage(String caption, String text, TrayIcon.MessageType messageType) {
        if (TRAY_ICON != null) {
            TRAY_ICON.displayMessage(caption, text, messageType);
        }
    }

    /**
     * Reads the private field "server" of the Tyrus Server to reach its container, then the
     * container's own "server" field to reach the Grizzly HttpServer. It inserts at position 5 of
     * the chain of the listener named "grizzly" a filter that answers HTTP content and passes
     * other messages on. Any reflection or lookup failure is only logged, leaving WebSocket
     * service without the HTTP pages.
     */
    private static void addCustomHandler(Server server) {
        try {
            Field f_server = Server.class.getDeclaredField("server");
            f_server.setAccessible(true);
            Object container = f_server.get(server);
            f_server = container.getClass().getDeclaredField("server");
            f_server.setAccessible(true);
            HttpServer http = (HttpServer) f_server.get(container);
            NetworkListener listener = http.getListener("grizzly");
            listener.getFilterChain().add(5, new BaseFilter() {
                @Override
                public NextAction handleRead(FilterChainContext ctx) throws IOException {
                    // HTTP content is fully answered here and the chain is stopped so later
                    // filters do not handle it; other message types continue down the chain
                    // unchanged.
                    if (ctx.getMessage() instanceof HttpContent) {
                        HttpContent hc = (HttpContent) ctx.getMessage();
                        HttpRequestPacket hrp = (HttpRequestPacket) hc.getHttpHeader();
                        handleHttpRequest(ctx, hc, hrp);
                        return ctx.getStopAction();
                    }
                    return super.handleRead(ctx);
                }
            });
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, null, t);
        }
    }
    /**
     * Shared by all requests to wrap response byte arrays into Grizzly buffers without copying
     * them into a pooled buffer.
     */
    private static final HeapMemoryManager HMM = new HeapMemoryManager();

    /**
     * Serves "/" from index.html with {0} replaced by the product-version label and {1} by a
     * status paragraph. Any other path is treated as a resource name relative to this class's
     * package; for example "/img/a.png" loads img/a.png beside this class. Names rejected by
     * isPackageResource, or with no resource, get a 404.
     */
    private static void handleHttpRequest(FilterChainContext ctx, HttpContent hc,
            HttpRequestPacket hrp) throws IOException {
        HttpResponsePacket rp = HttpResponsePacket.builder(hrp).build();
        String uri = hrp.getRequestURI();
        if (uri.equals("/")) {
            rp.setStatus(200);
            rp.setReasonPhrase("OK");
            InputStreamReader reader = new InputStreamReader(Application.class.getResourceAsStream("index.html"), Charsets.UTF_8);
            String index_html = CharStreams.toString(reader);
            String out = index_html.replace("{0}", "E-IMZO-v" + VERSION)
                    .replace("{1}", "Модуль E-IMZO-v" + VERSION + " установлен и работает на этом компьютере. <br />"
                            + "Браузер успешно настроен для работы с E-IMZO-v" + VERSION + ".");
            writeString(ctx, rp, out);
        } else {
            String name = uri.substring(1);
            InputStream is = isPackageResource(name) ? Application.class.getResourceAsStream(name) : null;
            if (is != null) {
                rp.setStatus(200);
                rp.setReasonPhrase("OK");
                // HTML and JavaScript are read as UTF-8 and only the {0} placeholder is replaced;
                // other files are sent as raw bytes.
                if (uri.endsWith(".html") || uri.endsWith(".js")) {
                    InputStreamReader reader = new InputStreamReader(is, Charsets.UTF_8);
                    String html = CharStreams.toString(reader);
                    String out = html.replace("{0}", "E-IMZO-v" + VERSION);
                    writeString(ctx, rp, out);
                } else {
                    // Only .ico gets an explicit Content-Type here; other binary files are sent
                    // without one.
                    if (uri.endsWith(".ico")) {
                        rp.setHeader("Content-Type", "image/vnd.microsoft.icon");
                    }
                    byte[] b = ByteStreams.toByteArray(is);
                    write(ctx, rp, b);
                }
                return;
            }
            notFound(ctx, rp);
        }
    }

    /**
     * Accepts a relative name with no ".." segment that is not empty, does not start with a slash
     * or backslash, and does not name a .class file. Examples: "css/app.css" passes; "", "/x",
     * "Application.class", "../x" and "a\\..\\b" fail.
     */
    private static boolean isPackageResource(String name) {
        if (name.isEmpty() || name.startsWith("/") || name.startsWith("\\") || name.endsWith(".class")) {
            return false;
        }
        // Splitting on both separators catches ".." written with forward or back slashes; a
        // segment such as "..." is not equal to ".." and is allowed.
        for (String segment : name.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Encodes as UTF-8 before writing, so Content-Length counts bytes, not characters: a
     * six-letter Cyrillic word takes 12 bytes.
     */
    private static void writeString(FilterChainContext ctx, HttpResponsePacket rp, String out) {
        byte[] b = out.getBytes(Charsets.UTF_8);
        write(ctx, rp, b);
    }

    private static void write(FilterChainContext ctx, HttpResponsePacket rp, byte[] out) {
        // Content-Length is set from the exact array length, and the body goes out as a single
        // HttpContent, so the client knows the response is complete.
        rp.setContentLength(out.length);
        HeapBuffer bb = HMM.wrap(out);
        HttpContent resp = HttpContent.builder(rp).content(bb).build();
        ctx.write(resp);
    }

    /**
     * Sends a fixed HTML 404 body and asks the client to close the connection.
     */
    private static void notFound(FilterChainContext ctx, HttpResponsePacket rp) {
        rp.setStatus(404);
        rp.setReasonPhrase("Not Found");
        rp.setHeader("Content-Type", "text/html");
        rp.setHeader("Connection", "close");
        String out = "<h3>404 - Not Found</h3>";
        writeString(ctx, rp, out);
    }
    /**
     * Set in main before any use; tryInstallRoot and the certificate menu pass it to
     * CommonUtils.convert.
     */
    public static Provider PROVIDER;
    /**
     * Password for both loading the embedded store and recovering its key.
     */
    private static final String KEYSTORE_DIGEST_KEY = "!!!DIGESTKEY!!!";

    /**
     * Base64 form of a JKS key store, decoded on each use. It must hold a certificate under alias
     * "trust", read by tryInstallRoot and the tray menu, and key material usable by the
     * KeyManagerFactory in startSsl.
     */
    private static final String KEYSTORE_64 = "/u3+7QAAAAIAAAACAAAAAQADa2V5AAABUUytXCIAAAK6MIICtjAOBgorBgEEASoCEQEBBQAEggKi1O3f42yM6EvXVGoqe2hQUxuWE3070aGgDvjEIBbgLp0jg6ZSA/JzZ6BVYbFm3aeIuzcAQr+aDWkBZkJko2e0y5vHLS+0NZ5ewgzT/Zz1rdloQkf6yjTEMfCeQsOGpH02x9zbhag5OuGtyBGIKTZ/Ep4gmIVhOW8a09TYkFOmSn1fhCdaE2bxes1ZjDEnGcvRfKBhBOkczKXLkROkD+ckBq0g/6lZ8WmIbVK8te4a3/2JnXEMv70oqGf40qTpM5JHjzU5pwZ7EMQ5evm0PBh7W5xFG8r6fe6TxW0NzILEWDSqV9oe2USzxHIYKtjDAVtF9S3SCZP1vd8VUV7EUVUxiMc3rSSfouRbQwV4a32IbyaJCQLSjM+htAh583eJZFHFJR91cAMDTipRyVPfjFTjg0cvL1kYliXxkurecMTHX1LUSxZQhOeJxTwynag9NvPPd4AdI5R2T6cJlA/n4QpmWOsW1eDzXliq0iX5cZM8nrjxkxF1P8AFKb6rXsT5DsLDf9HQdnAWVoH7bkBgTK+0lclYSP7LNxkh/ASXJ0T+yqSuSzgRnmecAGN+pmwCkN178tktS0gmrnxM9sqE7444/nH8z1cDdTmu1xfPZ5fQkCWsIvE4qncdJPbJEwoRHVrLuVoaXvh7s2an7Cqp34EOO37HdfsUfA2GxJ0W6S/c/0KQnCG4u6fPu9qBYd6jljkUOQZlljn1ucgHk/kyxh80oxFIziNtVTdxgGe1iUHMUVQq9dB9ZkfrHUG9gOvLDvgPZqR3ftxlAExF5sUNFi5b18ktZaZ/js4Cmc1+3SNZVrbcwFPVZySe0wphMBKRslVLq3CmH9sZcWafxgDaBbgQttlM75mX4t5fPGcUPS7hdS2fqlMMCAQtNrVeKkiN5nF6aoQAAAACAAVYLjUwOQAAAxkwggMVMIICfqADAgECAhBHf1++SFolEp0spHgSFxMMMA0GCSqGSIb3DQEBCwUAMGwxETAPBgNVBAMMCFlUQ0FQSVdTMSUwIwYDVQQKDBxZYW5naSBUZXhub2xvZ2l5YWxhciBNYXJrYXppMSMwIQYDVQQLDBpBeGJvcm90IFhhdmZzaXpsaWdpIEJvbGltaTELMAkGA1UEBhMCVVowHhcNMTUxMTI3MDYwMDA4WhcNMzUxMTI3MDYwMDA4WjBuMRIwEAYDVQQDDAkxMjcuMC4wLjExJTAjBgNVBAoMHFlhbmdpIFRleG5vbG9naXlhbGFyIE1hcmthemkxJDAiBgNVBAsMG0F4Ym9yb3QgWGF2ZnNpemxpZ2kgQm9gbGltaTELMAkGA1UEBhMCVVowgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAJVbJ2zHw+CrH16+ZiQNji9LrXBtdAqcUk+1SJsJcEH8IZmX3DasiIIese49cro7EHYpEcr1Uz5x9CZjWk7JtmpMx1Id3jXMoHUCTs8L+88QANz8G7ajff3Xk0wCVdd6KB6btAaXPVHWaw8U1ZAp3PwPfWqyxG7h0upKRL0kX2ulAgMBAAGjgbUwgbIwHwYDVR0jBBgwFoAUnqo99tO5hFDqNThP/uftqsT0nJwwHQYDVR0OBBYEFP+PkGj81Hav0z5xIotmIgr6tDBwMBIGA1UdEwEB/wQIMAYBAf8CAQAwDgYDVR0PAQH/BAQDAgO4MBMGA1UdJQQMMAoGCCsGAQUFBwMBMDcGA1UdEQQwMC6HBH8AAAGGJndzczovLzEyNy4wLjAuMTo2NDQ0My9zZXJ2aWNlL2NyeXB0YXBpMA0GCSqGSIb3DQEBCwUAA4GBAHoVo2zejhWXDPEFDtXwGCB4oFl29HWA8mjKmN/eTugO9INvMutF3zCiqlbXiYp6YjlekJD0kO/bV32wmHdoLovk2U1TG0DETSLB1+zELtpBrwT5Ttg2K5tuHouh7JEhQGetKD6w9OZX79jMXZuInfHQx66M809oCO+OXh1+YHBJAAVYLjUwOQAAAlswggJXMIIBwAIRAKi34TuVRUmijcCFL3Ka92UwDQYJKoZIhvcNAQELBQAwbDERMA8GA1UEAwwIWVRDQVBJV1MxJTAjBgNVBAoMHFlhbmdpIFRleG5vbG9naXlhbGFyIE1hcmthemkxIzAhBgNVBAsMGkF4Ym9yb3QgWGF2ZnNpemxpZ2kgQm9saW1pMQswCQYDVQQGEwJVWjAeFw0xNTExMjcwNjAwMDhaFw0zNTExMjcwNjAwMDhaMGwxETAPBgNVBAMMCFlUQ0FQSVdTMSUwIwYDVQQKDBxZYW5naSBUZXhub2xvZ2l5YWxhciBNYXJrYXppMSMwIQYDVQQLDBpBeGJvcm90IFhhdmZzaXpsaWdpIEJvbGltaTELMAkGA1UEBhMCVVowgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAJlCU5uIj2lUlGwZGnwGZHz8tsamCnJU/NG8xiJS34ZYjPPO+H0fJ/qDv4nG0dzyM9k+0UQVfUhbjYEcJWIF0OCak3YvBTaSNQ+UC3RiyXBVM2Rfw+YkjvqM/tPQTxJv+LcJ3ucsKEXvzJOEy2xrKya9uPTr4Bqa/V1UF8AqULx1AgMBAAEwDQYJKoZIhvcNAQELBQADgYEAeFh3KCiTkzPJxF+YRwPJ8yOxNmvjveKqcz1b4boXDHQJzVv79/k353fPcJRc0mjKtX9Bh/jgI0biToiPvq/72+zwleyEXXFi+LUeu8vlbC/ndu9xNDNhvzepInHuhuwUYl8i7mwOEKDq8eBiRkoaui9Uwgwu04h99L3lYt2Au6gAAAACAAV0cnVzdAAAAVFMrVwkAAVYLjUwOQAAAlswggJXMIIBwAIRAKi34TuVRUmijcCFL3Ka92UwDQYJKoZIhvcNAQELBQAwbDERMA8GA1UEAwwIWVRDQVBJV1MxJTAjBgNVBAoMHFlhbmdpIFRleG5vbG9naXlhbGFyIE1hcmthemkxIzAhBgNVBAsMGkF4Ym9yb3QgWGF2ZnNpemxpZ2kgQm9saW1pMQswCQYDVQQGEwJVWjAeFw0xNTExMjcwNjAwMDhaFw0zNTExMjcwNjAwMDhaMGwxETAPBgNVBAMMCFlUQ0FQSVdTMSUwIwYDVQQKDBxZYW5naSBUZXhub2xvZ2l5YWxhciBNYXJrYXppMSMwIQYDVQQLDBpBeGJvcm90IFhhdmZzaXpsaWdpIEJvbGltaTELMAkGA1UEBhMCVVowgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAJlCU5uIj2lUlGwZGnwGZHz8tsamCnJU/NG8xiJS34ZYjPPO+H0fJ/qDv4nG0dzyM9k+0UQVfUhbjYEcJWIF0OCak3YvBTaSNQ+UC3RiyXBVM2Rfw+YkjvqM/tPQTxJv+LcJ3ucsKEXvzJOEy2xrKya9uPTr4Bqa/V1UF8AqULx1AgMBAAEwDQYJKoZIhvcNAQELBQADgYEAeFh3KCiTkzPJxF+YRwPJ8yOxNmvjveKqcz1b4boXDHQJzVv79/k353fPcJRc0mjKtX9Bh/jgI0biToiPvq/72+zwleyEXXFi+LUeu8vlbC/ndu9xNDNhvzepInHuhuwUYl8i7mwOEKDq8eBiRkoaui9Uwgwu04h99L3lYt2Au6iOR87Lz3RDgBeRsCYZlRxFph/9dw==";

}
