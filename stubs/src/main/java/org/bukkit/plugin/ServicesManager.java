/*
 * Stand-in for the Bukkit API (stubs/): services that plug-ins offer each other.
 */
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin);
    /** The first registration for the service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
