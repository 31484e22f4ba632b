/* Stand-in for the host platform: finds the implementations of an extension interface with ServiceLoader. */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PluginProxy<T> {
    private final T defaultPlugin;
    private final Class<T> type;

    private PluginProxy(T defaultPlugin, Class<T> type) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint, Object filter) {
        return new PluginProxy<>(defaultPlugin, type);
    }

    /** The registered implementations, or the default one where none is registered. */
    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        ServiceLoader.load(type).forEach(plugins::add);
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        return plugins;
    }
}
