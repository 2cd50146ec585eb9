/*
 * Reads benchmark, scoring, threshold, monitor and message settings from the plugin's
 * configuration. Each getter looks up one key and supplies a default when the key is absent.
 * Nothing is cached: each call reads the current configuration object, so a change after reload
 * shows up on the next call. A few getters clamp their value, limiting the sample time to 250–5000
 * ms and the monitor interval to at least one minute.
 */
package sb.serverbenchmark.services;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

import sb.serverbenchmark.models.IssueSeverity;

/**
 * Reads runtime settings from config.yml
 */
public class ConfigurationService {

    private final Plugin plugin;
    /**
     * Not final, because reload replaces it with the newly loaded configuration.
     */
    private FileConfiguration config;

    public ConfigurationService(Plugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    public long getSampleMs() {
        // Clamps the value into 250–5000; for example, 100 becomes 250, 8000 becomes 5000 and 1000
        // stays 1000.
        return Math.max(250, Math.min(config.getLong("benchmark.sample-ms", 1000L), 5000L));
    }

    public boolean isDetailedByDefault() {
        return config.getBoolean("benchmark.detailed-by-default", false);
    }

    public int getCacheDuration() {
        // The value is in seconds; CacheService multiplies it by 1000.
        return config.getInt("benchmark.cache-duration", 300);
    }

    public boolean useSpark() {
        return config.getBoolean("benchmark.use-spark", true);
    }

    /**
     * The default weights add up to 1.0 (0.35 + 0.25 + 0.20 + 0.10 + 0.10). The getters do not
     * check that configured values keep that total.
     */
    public double getTpsWeight() { return config.getDouble("performance.tps-weight", 0.35); }
    public double getCpuWeight() { return config.getDouble("performance.cpu-weight", 0.25); }
    public double getMemoryWeight() { return config.getDouble("performance.memory-weight", 0.20); }
    public double getDiskWeight() { return config.getDouble("performance.disk-weight", 0.10); }
    public double getJvmWeight() { return config.getDouble("performance.jvm-weight", 0.10); }

    public double getCriticalTps() { return config.getDouble("thresholds.critical-tps", 14.0); }
    public double getWarningTps() { return config.getDouble("thresholds.warning-tps", 18.0); }
    public double getCriticalCpu() { return config.getDouble("thresholds.critical-cpu", 90.0); }
    public double getWarningCpu() { return config.getDouble("thresholds.warning-cpu", 70.0); }
    public double getCriticalMemory() { return config.getDouble("thresholds.critical-memory", 90.0); }
    public double getWarningMemory() { return config.getDouble("thresholds.warning-memory", 75.0); }

    public boolean isMonitorEnabled() {
        return config.getBoolean("monitor.enabled", false);
    }

    public int getMonitorInterval() {
        return Math.max(1, config.getInt("monitor.interval-minutes", 10));
    }

    public boolean isMonitorLogging() {
        return config.getBoolean("monitor.log-to-console", true);
    }

    public IssueSeverity getAlertSeverity() {
        // The name is matched case-insensitively against IssueSeverity. String.valueOf turns a
        // null into text instead of throwing, and any name that matches no constant falls back to
        // HIGH.
        String raw = config.getString("monitor.alert-severity", "HIGH");
        try {
            return IssueSeverity.valueOf(String.valueOf(raw).toUpperCase());
        } catch (IllegalArgumentException e) {
            return IssueSeverity.HIGH;
        }
    }

    public boolean useColors() {
        return config.getBoolean("messages.use-colors", true);
    }

    public void reload() {
        // Must run before getConfig; otherwise the field keeps the configuration object that was
        // loaded earlier.
        plugin.reloadConfig();
        config = plugin.getConfig();
    }
}
