/*
 * Stand-in for the Bukkit API (stubs/): the server that Bukkit hands calls on to; the stand-in
 * server in stubs.server implements it.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();
    PluginManager getPluginManager();
    PluginCommand getPluginCommand(String name);
    Logger getLogger();
    List<World> getWorlds();
    Collection<? extends Player> getOnlinePlayers();
    int getMaxPlayers();
    String getVersion();
    String getBukkitVersion();
    /** Ticks per second over the last 1, 5 and 15 minutes. */
    double[] getTPS();
    /** Mean tick time in ms. */
    double getAverageTickTime();
}
