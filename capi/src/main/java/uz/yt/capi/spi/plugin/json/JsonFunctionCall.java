/*
 * The class has no constructor or setters, so its fields are set only by a reflection-based JSON
 * reader. A key missing from the JSON leaves its getter returning null.
 */
package uz.yt.capi.spi.plugin.json;

/**
 * Вызов функции плагина:
 * {"name":"function name", "plugin":"plugin name", "version":"1.0.0", "pluginVersion":"", "arguments":["arg1", "arg2"]}
 */
public class JsonFunctionCall {

    private String name;
    private String plugin;
    private String version;
    private String pluginVersion;
    private String[] arguments;

    public String getName() {
        return name;
    }

    public String getPlugin() {
        return plugin;
    }

    public String getVersion() {
        return version;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getArguments() {
        return arguments;
    }
}
