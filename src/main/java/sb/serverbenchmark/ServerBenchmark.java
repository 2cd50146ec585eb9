/*
 * Bootstraps the plugin: on enable it saves the default config, then builds the configuration,
 * formatting, metrics, benchmark and monitor services in dependency order. It binds the benchmark
 * command to one handler for both execution and tab completion, and starts the monitor last. Any
 * failure during setup is logged and the plugin disables itself. On disable the monitor is stopped
 * before the benchmark service shuts down, and the static instance is cleared.
 */
package sb.serverbenchmark;

import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import sb.serverbenchmark.commands.BenchmarkCommand;
import sb.serverbenchmark.services.BenchmarkService;
import sb.serverbenchmark.services.ConfigurationService;
import sb.serverbenchmark.services.MetricsCollector;
import sb.serverbenchmark.services.MonitorService;
import sb.serverbenchmark.utils.MessageFormatter;

/**
 * Main plugin entry point for ServerBenchmark
 * Wires together all services and handles lifecycle
 */
public class ServerBenchmark extends JavaPlugin {

    /**
     * Set on enable and nulled on disable, so getInstance returns null outside the enabled window.
     */
    private static ServerBenchmark instance;

    private BenchmarkService benchmarkService;
    private MonitorService monitorService;
    private ConfigurationService configService;
    private MessageFormatter messageFormatter;

    @Override
    public void onEnable() {
        instance = this;

        try {
            // Runs before ConfigurationService is built so that a config file exists for it to
            // read.
            saveDefaultConfig();

            configService = new ConfigurationService(this);
            messageFormatter = new MessageFormatter(configService);
            MetricsCollector metricsCollector = new MetricsCollector(configService);
            benchmarkService = new BenchmarkService(this, metricsCollector, messageFormatter, configService);
            monitorService = new MonitorService(this, benchmarkService, configService, messageFormatter);

            BenchmarkCommand executor = new BenchmarkCommand(
                this, benchmarkService, monitorService, messageFormatter, configService
            );
            // Throws if the command is not declared in the plugin descriptor; the catch below then
            // logs the failure and disables the plugin.
            PluginCommand cmd = Objects.requireNonNull(getCommand("benchmark"));
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);

            monitorService.start();

            getLogger().info("ServerBenchmark enabled"
                + (metricsCollector.sparkAvailable() ? " with spark" : ""));
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to initialize", e);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // These null checks cover an enable that failed partway and left later services
        // unassigned.
        if (monitorService != null) {
            monitorService.stop();
        }

        if (benchmarkService != null) {
            benchmarkService.shutdown();
        }

        instance = null;
        getLogger().info("ServerBenchmark disabled");
    }

    public static ServerBenchmark getInstance() {
        return instance;
    }

    public BenchmarkService getBenchmarkService() {
        return benchmarkService;
    }

    public MonitorService getMonitorService() {
        return monitorService;
    }

    public MessageFormatter getMessageFormatter() {
        return messageFormatter;
    }
}
