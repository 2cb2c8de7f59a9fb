/*
 * Strategy for instantiating a plugin class, passed to PluginManager. TestSupport supplies
 * Class.newInstance.
 */
package uz.yt.capi.spi.plugin.manager;

import uz.yt.capi.spi.plugin.AbstractPlugin;
import uz.yt.capi.spi.plugin.Plugin;

/**
 * Создает экземпляр плагина по его классу.
 */
public interface PluginHandler {

    Plugin createInstance(Class<? extends AbstractPlugin> pluginClass) throws InstantiationException, IllegalAccessException;
}
