// Stand-in for the Bukkit API: enables and disables plug-ins, each at most once in turn.
package org.bukkit.plugin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final Set<JavaPlugin> enabled = ConcurrentHashMap.newKeySet();

    public void enablePlugin(JavaPlugin plugin) {
        if (this.enabled.add(plugin)) {
            plugin.onEnable();
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (this.enabled.remove(plugin)) {
            plugin.onDisable();
        }
    }
}
