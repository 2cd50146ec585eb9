/*
 * Stand-in for the Bukkit API (stubs/): looks up and disables the server's plug-ins.
 */
package org.bukkit.plugin;

public interface PluginManager {
    /** The loaded plug-in of that name, enabled or not, or null. */
    Plugin getPlugin(String name);
    void disablePlugin(Plugin plugin);
}
