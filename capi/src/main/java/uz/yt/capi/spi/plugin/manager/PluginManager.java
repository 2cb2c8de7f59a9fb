/*
 * Instantiates a fixed list of plugin classes through a PluginHandler and gives each one the
 * shared security provider, notifier and session manager. The configured plugins are kept in the
 * order of PLUGIN_CLASSES. That is the order getPlugins returns, which callers such as
 * TestSupport.call walk until one plugin answers. A class that cannot be instantiated is logged
 * and skipped, so the list may hold fewer plugins than there are classes.
 */
package uz.yt.capi.spi.plugin.manager;

import java.security.Provider;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.capi.gui.controller.Notifier;
import uz.yt.capi.plugin.certkey.CertKeyPlugin;
import uz.yt.capi.plugin.crl.CrlPlugin;
import uz.yt.capi.plugin.cryptoauth.CryptoAuthPlugin;
import uz.yt.capi.plugin.fileio.FileIOPlugin;
import uz.yt.capi.plugin.ftjc.FTJCPlugin;
import uz.yt.capi.plugin.pfx.PfxPlugin;
import uz.yt.capi.plugin.pkcs10.Pkcs10Plugin;
import uz.yt.capi.plugin.pkcs7.Pkcs7Plugin;
import uz.yt.capi.plugin.truststore.TrustStorePlugin;
import uz.yt.capi.plugin.truststore.ftjc.TrustStoreFtjcPlugin;
import uz.yt.capi.plugin.tsaclient.TsaClientPlugin;
import uz.yt.capi.plugin.x509.X509Plugin;
import uz.yt.capi.plugin.ytks.YtksPlugin;
import uz.yt.capi.spi.plugin.AbstractPlugin;
import uz.yt.capi.spi.plugin.Plugin;

/**
 * Создает плагины программы и передает им провайдер, нотифаер и менеджер сессий.
 */
public class PluginManager {

    private static final Logger LOG = Logger.getLogger(PluginManager.class.getName());

    /**
     * Thirteen classes. Arrays.asList gives a fixed-size list, so no class can be added at run
     * time.
     */
    private static final List<Class<? extends AbstractPlugin>> PLUGIN_CLASSES = Arrays.asList(
            CertKeyPlugin.class,
            PfxPlugin.class,
            YtksPlugin.class,
            FTJCPlugin.class,
            TrustStorePlugin.class,
            TrustStoreFtjcPlugin.class,
            CrlPlugin.class,
            X509Plugin.class,
            Pkcs7Plugin.class,
            Pkcs10Plugin.class,
            CryptoAuthPlugin.class,
            TsaClientPlugin.class,
            FileIOPlugin.class);

    private final List<Plugin> plugins = new LinkedList<>();

    public PluginManager(Provider provider, SessionManager sessionManager, Notifier notifier, PluginHandler handler) {
        for (Class<? extends AbstractPlugin> pluginClass : PLUGIN_CLASSES) {
            try {
                Plugin plugin = handler.createInstance(pluginClass);
                // All three setters run before the plugin is added, so the list only holds
                // configured plugins. An unchecked exception from any of them is not caught and
                // aborts the constructor.
                plugin.setProvider(provider);
                plugin.setNotifier(notifier);
                plugin.setSessionManager(sessionManager);
                plugins.add(plugin);
                LOG.log(Level.INFO, "plugin loaded: {0}", plugin.getName());
            } catch (InstantiationException | IllegalAccessException e) {
                // Logs the class name with the cause, then continues with the next class.
                LOG.log(Level.SEVERE, pluginClass.getName(), e);
            }
        }
    }

    public List<Plugin> getPlugins() {
        // Returns the internal mutable list, not a copy.
        return plugins;
    }
}
