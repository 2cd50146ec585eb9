/*
 * Handles /benchmark: after a base permission check it maps the first argument, including aliases
 * such as full, quick, diff and reset, to a handler that calls BenchmarkService, MonitorService or
 * MetricsCollector and reports through MessageFormatter. Each sender is keyed by a UUID: a player
 * by their own, and every non-player by one shared constant, so cached, latest and previous
 * results are kept per player. Benchmark and export work finishes asynchronously, and the
 * callbacks go back to the main thread through the scheduler before messaging the sender. Tab
 * completion offers subcommand names for the first argument only.
 */
package sb.serverbenchmark.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import sb.serverbenchmark.models.BenchmarkResult;
import sb.serverbenchmark.services.BenchmarkService;
import sb.serverbenchmark.services.ConfigurationService;
import sb.serverbenchmark.services.MetricsCollector;
import sb.serverbenchmark.services.MonitorService;
import sb.serverbenchmark.utils.MessageFormatter;

/**
 * /benchmark command: dispatches subcommands to the benchmark and monitor services.
 */
public class BenchmarkCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared id for all non-player senders, so the console and command blocks see the same cached
     * results.
     */
    private static final UUID CONSOLE_ID = new UUID(0, 0);

    /**
     * Names offered by tab completion; the aliases accepted in onCommand are left out.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
        "detailed", "tps", "compare", "monitor", "export", "clear", "reload", "help"
    );

    private final Plugin plugin;
    private final BenchmarkService service;
    private final MonitorService monitor;
    private final MessageFormatter formatter;
    private final ConfigurationService config;

    public BenchmarkCommand(Plugin plugin, BenchmarkService service, MonitorService monitor,
                            MessageFormatter formatter, ConfigurationService config) {
        this.plugin = plugin;
        this.service = service;
        this.monitor = monitor;
        this.formatter = formatter;
        this.config = config;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before any subcommand; reload and export each require their own permission on
        // top.
        if (!sender.hasPermission("serverbenchmark.use")) {
            sender.sendMessage(formatter.error("No permission"));
            return true;
        }

        // No subcommand: run with the configured default detail level
        if (args.length == 0) {
            run(sender, config.isDetailedByDefault());
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "detailed" : case "full":
                run(sender, true);
                break;
            case "tps" : case "quick":
                quick(sender);
                break;
            case "compare": case "diff":
                compare(sender);
                break;
            case "monitor":
                monitorStatus(sender);
                break;
            case "export":
                export(sender, args.length > 1 ? args[1] : null);
                break;
            case "clear" : case "reset":
                service.clearCache(senderId(sender));
                formatter.sendInfo(sender, "Cached result cleared");
                break;
            case "reload":
                if (!sender.hasPermission("serverbenchmark.reload")) {
                    sender.sendMessage(formatter.error("No permission"));
                    return true;
                }
                // Config is reloaded before the services re-read it, and the reply reads isActive
                // after start, so it reports the monitor state under the new config.
                config.reload();
                service.applyConfig();
                monitor.start();
                formatter.sendInfo(sender, "Config reloaded" + (monitor.isActive() ? ", monitor on" : ", monitor off"));
                break;
            case "help":
                formatter.sendHelp(sender);
                break;
            default:
                sender.sendMessage(formatter.error("Unknown subcommand, try /benchmark help"));
                break;
        }
        return true;
    }

    private void run(CommandSender sender, boolean detailed) {
        UUID id = senderId(sender);

        if (service.isRunning(id)) {
            formatter.sendInfo(sender, "Benchmark already running");
            return;
        }

        // The progress notice is shown only when no cached result exists for this sender.
        if (service.getCached(id) == null) {
            formatter.sendInfo(sender, "Benchmarking, this takes a moment...");
        }

        service.performBenchmark(sender, id).whenComplete((result, error) -> {
            // The future may complete after the plugin is disabled, and Bukkit rejects scheduling
            // tasks for a disabled plugin, so the callback returns early.
            if (!plugin.isEnabled()) return;
            // Completion may happen off the main thread, so the message is sent from inside a
            // main-thread task.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (error != null) {
                    formatter.sendError(sender, "Benchmark failed, check console");
                } else {
                    formatter.displayBenchmarkResult(sender, result, detailed);
                }
            });
        });
    }

    private void quick(CommandSender sender) {
        MetricsCollector collector = service.getCollector();
        formatter.sendQuick(sender, collector.collectServerMetrics(),
            collector.quickJVMMetrics(), collector.lastSpark());
    }

    private void compare(CommandSender sender) {
        UUID id = senderId(sender);
        BenchmarkResult current = service.getLatest(id);
        BenchmarkResult previous = service.getPrevious(id);

        // Both results must exist for this sender; otherwise nothing is compared.
        if (current == null || previous == null) {
            formatter.sendError(sender, "Need two results to compare, run /benchmark, then /benchmark clear and run it again");
            return;
        }
        formatter.sendCompare(sender, previous, current);
    }

    private void monitorStatus(CommandSender sender) {
        if (!monitor.isActive()) {
            formatter.sendInfo(sender, "Monitor is off, enable it in config.yml");
            return;
        }

        // A null last result means the monitor is active but has not completed a run yet.
        BenchmarkResult last = monitor.getLast();
        if (last == null) {
            formatter.sendInfo(sender, "Monitor is on every " + config.getMonitorInterval()
                + " min, no run yet");
            return;
        }

        formatter.sendInfo(sender, "Monitor runs every " + config.getMonitorInterval()
            + " min, last run " + formatter.ago(last.getTimestamp()) + " ago");
        formatter.displayBenchmarkResult(sender, last, false);
    }

    private void export(CommandSender sender, String name) {
        if (!sender.hasPermission("serverbenchmark.export")) {
            sender.sendMessage(formatter.error("No permission"));
            return;
        }

        BenchmarkResult result = service.getLatest(senderId(sender));
        if (result == null) {
            formatter.sendError(sender, "No recent result, run /benchmark first");
            return;
        }

        // Strip anything that isn't a filename-safe char so "../" and slashes can't escape the exports folder
        String base = (name == null || name.isEmpty()) ? "bench-" + System.currentTimeMillis() : name;
        // Every char outside letters, digits, dot, underscore and hyphen becomes an underscore,
        // e.g. "my run/1" becomes "my_run_1".
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");
        // The extension check ignores case, so "Run.JSON" is kept as is while "run" becomes
        // "run.json".
        String fileName = base.toLowerCase().endsWith(".json") ? base : base + ".json";

        service.export(result, fileName).whenComplete((path, error) -> {
            if (!plugin.isEnabled()) return;
            // The message is built on the completing thread, and path is only read when there was
            // no error.
            String msg = error != null ? null : "Saved to " + plugin.getDataFolder().getName()
                + "/exports/" + path.getFileName();
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (error != null) {
                    formatter.sendError(sender, "Export failed, check console");
                    plugin.getLogger().log(Level.SEVERE, "Export failed", error);
                } else {
                    formatter.sendInfo(sender, msg);
                }
            });
        });
    }

    /**
     * Pattern matching binds the Player in the same test that picks the id.
     */
    private UUID senderId(CommandSender sender) {
        return (sender instanceof Player p) ? p.getUniqueId() : CONSOLE_ID;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // The typed prefix is lower-cased before matching, so "TP" still offers "tps"; an
            // empty first argument offers every subcommand.
            return SUBCOMMANDS.stream()
                .filter(s -> s.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        // Beyond the first argument there are no suggestions, and an empty list rather than null
        // keeps Bukkit from suggesting player names.
        return new ArrayList<>();
    }
}
