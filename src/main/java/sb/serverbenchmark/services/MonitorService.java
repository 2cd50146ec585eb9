/*
 * Runs a benchmark periodically on the Bukkit scheduler and reports each result. start schedules
 * tick at a fixed period and first calls stop, so only one timer exists. tick starts service.run()
 * only when no earlier run is still in flight. On success it stores the result and hands reporting
 * back to the main thread, which logs the result and alerts players who have the permission.
 */
package sb.serverbenchmark.services;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import sb.serverbenchmark.models.BenchmarkResult;
import sb.serverbenchmark.models.IssueSeverity;
import sb.serverbenchmark.models.PerformanceIssue;
import sb.serverbenchmark.utils.MessageFormatter;

public class MonitorService {

    private final Plugin plugin;
    private final BenchmarkService service;
    private final ConfigurationService config;
    private final MessageFormatter formatter;
    /**
     * True while a benchmark run is in flight, so a slow run is never overlapped by the next tick.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private BukkitTask task;
    /**
     * Volatile because it is written from the completion callback, whose thread depends on where
     * service.run completes.
     */
    private volatile BenchmarkResult last;

    public MonitorService(Plugin plugin, BenchmarkService service,
                          ConfigurationService config, MessageFormatter formatter) {
        this.plugin = plugin;
        this.service = service;
        this.config = config;
        this.formatter = formatter;
    }

    public void start() {
        stop();
        if (!config.isMonitorEnabled()) {
            return;
        }
        // Interval is in minutes; the scheduler counts ticks (20 per second)
        long period = config.getMonitorInterval() * 60L * 20L;
        // An interval of 5 gives 6000 ticks; the first run also waits one full period.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, period, period);
        plugin.getLogger().info("Monitor running every " + config.getMonitorInterval() + " min");
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public boolean isActive() {
        return task != null;
    }

    public BenchmarkResult getLast() {
        return last;
    }

    /**
     * busy is cleared before the result checks, so a failed or null run does not block later
     * ticks.
     */
    private void tick() {
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        service.run().whenComplete((result, error) -> {
            busy.set(false);
            // A failed run is already logged by service.run(), which ends its future with that log.
            // Bukkit refuses tasks from a disabled plugin, so nothing is scheduled after shutdown.
            if (error != null || result == null || !plugin.isEnabled()) {
                return;
            }
            last = result;
            Bukkit.getScheduler().runTask(plugin, () -> report(result));
        });
    }

    private void report(BenchmarkResult result) {
        if (config.isMonitorLogging()) {
            plugin.getLogger().info(formatter.summaryLine(result));
        }

        List<PerformanceIssue> alerts = new ArrayList<>();
        IssueSeverity min = config.getAlertSeverity();
        for (PerformanceIssue issue : result.getProfile().getIssues()) {
            // Keeps issues whose ordinal is not greater than the configured severity's, so lower
            // ordinals count as more severe.
            if (issue.getSeverity().ordinal() <= min.ordinal()) {
                alerts.add(issue);
            }
        }
        if (alerts.isEmpty()) {
            return;
        }

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("serverbenchmark.alerts")) {
                formatter.sendAlert(p, result, alerts);
            }
        }

        if (config.isMonitorLogging()) {
            for (PerformanceIssue issue : alerts) {
                plugin.getLogger().warning(issue.getSeverity() + ": " + issue.getTitle()
                        + ", " + issue.getDescription());
            }
        }
    }
}
