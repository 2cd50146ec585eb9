/*
 * Stand-in for the Bukkit API (stubs/): the base class of a plug-in's main class. The stand-in
 * server creates it, hands it its server, name, data folder and the place of its plugin.yml with
 * init, and turns it on and off with setEnabled. Its logger prefixes each message with the
 * plug-in's name and hands it to the server's logger.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private String name;
    private File dataFolder;
    private URL pluginYml;
    private Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    /** Called once by the server, before the plug-in is enabled. */
    public final void init(Server server, String name, File dataFolder, URL pluginYml) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.pluginYml = pluginYml;
        this.logger = new PluginLogger(name, server.getLogger());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Marks the plug-in enabled before onEnable runs, and disabled before onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return name; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }
    public final Server getServer() { return server; }

    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    /** Copies the config.yml that lies beside the plug-in's plugin.yml, unless one is there. */
    public void saveDefaultConfig() {
        Path file = configFile();
        if (Files.exists(file)) {
            return;
        }
        try (InputStream in = new URL(pluginYml, "config.yml").openStream()) {
            Files.createDirectories(file.getParent());
            Files.copy(in, file);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    @Override
    public void reloadConfig() {
        try {
            config = FileConfiguration.load(configFile());
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Could not load " + configFile(), e);
            config = new FileConfiguration();
        }
    }

    private Path configFile() {
        return dataFolder.toPath().resolve("config.yml");
    }

    private static final class PluginLogger extends Logger {
        private final String prefix;

        PluginLogger(String name, Logger parent) {
            super(name, null);
            this.prefix = "[" + name + "] ";
            setParent(parent);
        }

        @Override
        public void log(LogRecord record) {
            record.setMessage(prefix + record.getMessage());
            super.log(record);
        }
    }
}
