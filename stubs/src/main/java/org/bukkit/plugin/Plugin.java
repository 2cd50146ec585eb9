/*
 * Stand-in for the Bukkit API (stubs/): a loaded plug-in as other code sees it.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    Logger getLogger();
    File getDataFolder();
    boolean isEnabled();
    FileConfiguration getConfig();
    void reloadConfig();
}
