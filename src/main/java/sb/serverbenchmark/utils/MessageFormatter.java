/*
 * Turns benchmark results, live server metrics and before/after comparisons into colored chat
 * lines and sends them to a Bukkit CommandSender. The public entry points build their text from a
 * small set of private helpers: section and row for layout, bar and several color pickers for
 * visual cues, and unit formatters for durations, sizes, counts and frequencies. Every outgoing
 * line passes through send, which calls colors to strip § formatting codes when the configuration
 * turns colors off. summaryLine returns plain text instead of sending anything. The only shared
 * state is the injected configuration and two DecimalFormat instances that are reused by every
 * method.
 */
package sb.serverbenchmark.utils;

import java.text.DecimalFormat;
import java.util.List;

import org.bukkit.command.CommandSender;

import sb.serverbenchmark.models.BenchmarkResult;
import sb.serverbenchmark.models.CPUMetrics;
import sb.serverbenchmark.models.DiskMetrics;
import sb.serverbenchmark.models.GcStat;
import sb.serverbenchmark.models.IssueSeverity;
import sb.serverbenchmark.models.JVMMetrics;
import sb.serverbenchmark.models.MemoryMetrics;
import sb.serverbenchmark.models.PerformanceGrade;
import sb.serverbenchmark.models.PerformanceIssue;
import sb.serverbenchmark.models.PerformanceProfile;
import sb.serverbenchmark.models.PlayerRecommendation;
import sb.serverbenchmark.models.ServerMetrics;
import sb.serverbenchmark.models.SparkStats;
import sb.serverbenchmark.models.SystemMetrics;
import sb.serverbenchmark.models.WorldMetrics;
import sb.serverbenchmark.services.ConfigurationService;

public class MessageFormatter {
    private final ConfigurationService config;
    /**
     * df keeps at most one decimal place and df2 at most two, and both drop trailing zeros. For
     * example, 20.0 prints as "20", while 19.456 prints as "19.5" through df and "19.46" through
     * df2.
     */
    private final DecimalFormat df = new DecimalFormat("#.#");
    private final DecimalFormat df2 = new DecimalFormat("#.##");

    /**
     * Dark-gray strikethrough spaces, which render as a horizontal divider in chat. With colors
     * disabled, only the spaces remain.
     */
    private static final String RULE = "§8§m                                              ";

    public MessageFormatter(ConfigurationService config) {
        this.config = config;
    }

    /**
     * Prints sections in a fixed order: result, server, hardware and JVM always appear. Detailed
     * mode adds spark (only when the result carries spark data), worlds, scores and disks. Issues
     * appear in either mode when the list is non-empty, but suggestions appear only in detailed
     * mode.
     */
    public void displayBenchmarkResult(CommandSender sender, BenchmarkResult result, boolean detailed) {
        SystemMetrics m = result.getMetrics();
        PerformanceProfile p = result.getProfile();

        send(sender, "");
        send(sender, "§8§m              §r §b§lSERVER BENCHMARK §8§m              ");
        send(sender, "");

        showResult(sender, p);
        showServer(sender, m.getServerMetrics(), detailed);
        showHardware(sender, m.getCpuMetrics(), m.getMemoryMetrics(), detailed);
        showJvm(sender, m.getJvmMetrics(), detailed);

        if (detailed) {
            if (result.hasSpark()) showSpark(sender, result.getSpark());
            showWorlds(sender, m.getServerMetrics().getWorlds());
            showScores(sender, p);
            showDisks(sender, m.getDiskMetrics());
        }

        if (!p.getIssues().isEmpty()) showIssues(sender, p.getIssues());
        if (detailed && !p.getOptimizationSuggestions().isEmpty()) {
            showTips(sender, p.getOptimizationSuggestions());
        }

        send(sender, "");
        send(sender, RULE);
        // The footer always reports the run duration. It adds a spark marker when spark data was
        // used, and adds the hint for the full report only in the short mode.
        send(sender, "§8Completed in " + duration(result.getDuration())
                + (result.hasSpark() ? " §8• §7spark data" : "")
                + (detailed ? "" : " §8• §7/benchmark detailed §8for the full report"));
        send(sender, "");
    }

    /**
     * Two compact lines: TPS with optional trend and MSPT, then heap, players, chunks, entities
     * and optional CPU. spark may be null, and every spark value is guarded before use.
     */
    public void sendQuick(CommandSender sender, ServerMetrics m, JVMMetrics jvm, SparkStats spark) {
        String tps = tpsColor(m.getTps()) + df2.format(m.getTps());
        // A negative 1-minute TPS skips the trend figures, so this check is the only gate for all
        // three averages.
        if (m.getTps1m() >= 0) {
            tps += " §8(§7" + df.format(m.getTps1m()) + " §8/ §7" + df.format(m.getTps5m())
                    + " §8/ §7" + df.format(m.getTps15m()) + "§8)";
        }
        String line = "§b▪ §7TPS " + tps;
        // MSPT and its p95 are shown only for a positive MSPT. The p95 additionally requires spark
        // MSPT data.
        if (m.getMspt() > 0) {
            line += " §8• §7MSPT " + msptColor(m.getMspt()) + df.format(m.getMspt()) + "ms";
            if (spark != null && spark.hasMspt()) {
                line += " §8(§7p95 " + df.format(spark.getMsptP95()) + "§8)";
            }
        }
        send(sender, line);

        // The heap amount is colored by usage percentage through heapPct, so a missing heap
        // maximum yields 0% and therefore a green color.
        String line2 = "§b▪ §7Heap " + usageColor(heapPct(jvm)) + bytes(jvm.getHeapMemoryUsed())
                + " §7/ " + bytes(jvm.getHeapMemoryMax())
                + " §8• §7Players §f" + m.getOnlinePlayers() + " §7/ " + m.getMaxPlayers()
                + " §8• §f" + compact(m.getLoadedChunks()) + " §7chunks"
                + " §8• §f" + compact(m.getTotalEntities()) + " §7entities";
        // A negative 10-second process CPU from spark means the value is absent, and the CPU
        // segment is omitted.
        if (spark != null && spark.getCpuProcess10s() >= 0) {
            line2 += " §8• §7CPU " + usageColor(spark.getCpuProcess10s())
                    + df.format(spark.getCpuProcess10s()) + "%";
        }
        send(sender, line2);
    }

    /**
     * Builds one row per metric with before → after values and a signed difference. The
     * higherIsBetter flag is true only for score, TPS and players, so a rise in those shows green
     * while a rise in CPU, RAM, heap, GC, entities, chunks or MSPT shows red.
     */
    public void sendCompare(CommandSender sender, BenchmarkResult before, BenchmarkResult after) {
        SystemMetrics a = before.getMetrics();
        SystemMetrics b = after.getMetrics();
        PerformanceProfile pa = before.getProfile();
        PerformanceProfile pb = after.getProfile();

        send(sender, "");
        send(sender, "§8§m               §r §b§lBENCHMARK COMPARE §8§m               ");
        // Both timestamps are shown as elapsed time relative to now, not as absolute times.
        send(sender, "§8" + ago(before.getTimestamp()) + " ago  §7→  §8"
                + ago(after.getTimestamp()) + " ago");
        send(sender, "");

        delta(sender, "Score", pa.getOverallScore(), pb.getOverallScore(), "", true);
        row(sender, "Grade", gradeColor(pa.getGrade()) + pa.getGrade().getDisplayName()
                + " §7→ " + gradeColor(pb.getGrade()) + pb.getGrade().getDisplayName());
        delta(sender, "TPS", a.getServerMetrics().getTps(), b.getServerMetrics().getTps(), "", true);
        // The MSPT row appears when either side has a positive MSPT. A side without one is
        // compared as its raw value.
        if (a.getServerMetrics().getMspt() > 0 || b.getServerMetrics().getMspt() > 0) {
            delta(sender, "MSPT", a.getServerMetrics().getMspt(), b.getServerMetrics().getMspt(), "ms", false);
        }
        delta(sender, "CPU", a.getCpuMetrics().getCurrentLoad(), b.getCpuMetrics().getCurrentLoad(), "%", false);
        delta(sender, "RAM", a.getMemoryMetrics().getUsagePercentage(), b.getMemoryMetrics().getUsagePercentage(), "%", false);
        delta(sender, "Heap", heapPct(a.getJvmMetrics()), heapPct(b.getJvmMetrics()), "%", false);
        delta(sender, "GC", a.getJvmMetrics().getGcOverhead(), b.getJvmMetrics().getGcOverhead(), "%", false);
        delta(sender, "Players", a.getServerMetrics().getOnlinePlayers(), b.getServerMetrics().getOnlinePlayers(), "", true);
        delta(sender, "Entities", a.getServerMetrics().getTotalEntities(), b.getServerMetrics().getTotalEntities(), "", false);
        delta(sender, "Chunks", a.getServerMetrics().getLoadedChunks(), b.getServerMetrics().getLoadedChunks(), "", false);

        send(sender, "");
    }

    /**
     * Prints a single health line with grade and score, then one line per issue. The issues come
     * from the caller rather than from the profile, so the caller chooses which ones to report.
     */
    public void sendAlert(CommandSender sender, BenchmarkResult result, List<PerformanceIssue> issues) {
        send(sender, "§c▪ §7Server health §8│ " + gradeColor(result.getProfile().getGrade())
                + result.getProfile().getGrade().getDisplayName()
                + " §8(" + df.format(result.getProfile().getOverallScore()) + ")");
        for (PerformanceIssue issue : issues) {
            send(sender, "  " + severityColor(issue.getSeverity()) + "● §f"
                    + issue.getTitle() + " §8│ §7" + issue.getDescription());
        }
    }

    /** One-line plain-text summary of a benchmark result. */
    public String summaryLine(BenchmarkResult result) {
        SystemMetrics m = result.getMetrics();
        PerformanceProfile p = result.getProfile();
        // String.format uses the default locale, so the decimal separator can differ from the
        // DecimalFormat output used elsewhere. %.0f rounds, so a score of 84.6 prints as 85.
        return String.format(
                "Monitor: score %.0f (%s), TPS %.1f, MSPT %.1f, CPU %.0f%%, RAM %.0f%%, heap %.0f%%, %d issues",
                p.getOverallScore(), p.getGrade().getDisplayName(),
                m.getServerMetrics().getTps(), m.getServerMetrics().getMspt(),
                m.getCpuMetrics().getCurrentLoad(), m.getMemoryMetrics().getUsagePercentage(),
                heapPct(m.getJvmMetrics()), p.getIssues().size());
    }

    private void showResult(CommandSender sender, PerformanceProfile p) {
        section(sender, "§b", "Result");
        // The 20-cell score bar uses highIsBad = false, so a high score fills green. For example,
        // 85 fills 17 cells.
        row(sender, "Score", bar(p.getOverallScore(), 20, false) + " §f"
                + df.format(p.getOverallScore()) + " §7/ 100");
        row(sender, "Grade", gradeColor(p.getGrade()) + "§l" + p.getGrade().getDisplayName().toUpperCase());
        PlayerRecommendation r = p.getPlayerRecommendation();
        // Capacity shows the optimal and maximum player counts from the profile's recommendation,
        // labeled as an estimate.
        row(sender, "Capacity", "§f~" + r.getOptimalPlayers() + " §7players §8(§7up to §f"
                + r.getMaxPlayers() + "§8, estimate)");
        send(sender, "");
    }

    private void showServer(CommandSender sender, ServerMetrics m, boolean detailed) {
        section(sender, "§b", "Server");
        // TPS uses two decimals, so 19.97 stays distinguishable from a full 20.
        String tps = tpsColor(m.getTps()) + df2.format(m.getTps()) + " §7/ 20";
        if (m.getMspt() > 0) {
            tps += "  §8•  §7MSPT " + msptColor(m.getMspt()) + df.format(m.getMspt()) + "ms";
        }
        row(sender, "TPS", tps);
        // The trend row is gated like the quick view: a negative 1-minute value hides all three
        // averages.
        if (m.getTps1m() >= 0) {
            row(sender, "Trend", tpsColor(m.getTps1m()) + df.format(m.getTps1m()) + " §8(1m) "
                    + tpsColor(m.getTps5m()) + df.format(m.getTps5m()) + " §8(5m) "
                    + tpsColor(m.getTps15m()) + df.format(m.getTps15m()) + " §8(15m)");
        }
        row(sender, "Players", "§f" + m.getOnlinePlayers() + " §7/ " + m.getMaxPlayers());
        row(sender, "World", "§f" + compact(m.getLoadedChunks()) + " §7chunks  §8•  §f"
                + compact(m.getTotalEntities()) + " §7entities");
        // The server uptime is passed to uptime, which takes seconds.
        row(sender, "Uptime", "§f" + uptime(m.getUptime()));
        if (detailed) {
            row(sender, "Version", "§7" + m.getBukkitVersion());
            row(sender, "OS", "§7" + m.getOsName());
            row(sender, "Source", "§7" + m.getTpsSource());
        }
        send(sender, "");
    }

    private void showHardware(CommandSender sender, CPUMetrics cpu, MemoryMetrics mem, boolean detailed) {
        section(sender, "§b", "Hardware");
        row(sender, "CPU", "§f" + truncate(cpu.getProcessorName(), 36));
        row(sender, "Cores", "§f" + cpu.getPhysicalCores() + " §7physical §8• §f"
                + cpu.getLogicalCores() + " §7logical");
        row(sender, "Load", bar(cpu.getCurrentLoad(), 10, true) + " "
                + usageColor(cpu.getCurrentLoad()) + df.format(cpu.getCurrentLoad()) + "%");
        // A negative process load means it could not be measured, so the row is skipped.
        if (cpu.getProcessLoad() >= 0) {
            row(sender, "Server", bar(cpu.getProcessLoad(), 10, true) + " "
                    + usageColor(cpu.getProcessLoad()) + df.format(cpu.getProcessLoad()) + "% §8of machine");
        }
        row(sender, "RAM", bar(mem.getUsagePercentage(), 10, true) + " "
                + usageColor(mem.getUsagePercentage()) + bytes(mem.getUsedMemory())
                + " §7/ " + bytes(mem.getTotalMemory()));

        if (detailed) {
            // The clock row needs both frequencies positive, so an unknown maximum or current
            // frequency hides it entirely.
            if (cpu.getMaxFrequency() > 0 && cpu.getCurrentFrequency() > 0) {
                row(sender, "Clock", "§f" + freq(cpu.getCurrentFrequency()) + " §7/ " + freq(cpu.getMaxFrequency()));
            }
            // Load averages are skipped when the 1-minute value is negative. The 5- and 15-minute
            // values are then not checked separately.
            if (cpu.getLoadAverage1Min() >= 0) {
                row(sender, "Load Avg", "§f" + df2.format(cpu.getLoadAverage1Min()) + " §8(1m) §f"
                        + df2.format(cpu.getLoadAverage5Min()) + " §8(5m) §f"
                        + df2.format(cpu.getLoadAverage15Min()) + " §8(15m)");
            }
            if (mem.getSwapTotal() > 0) {
                // Swap percentage is computed only inside the positive-total branch, which keeps
                // the division safe. It is used only to pick the color.
                double pct = mem.getSwapUsed() * 100.0 / mem.getSwapTotal();
                row(sender, "Swap", usageColor(pct) + bytes(mem.getSwapUsed())
                        + " §7/ " + bytes(mem.getSwapTotal()));
            }
        }
        send(sender, "");
    }

    private void showJvm(CommandSender sender, JVMMetrics jvm, boolean detailed) {
        section(sender, "§b", "JVM");
        double heapPct = heapPct(jvm);
        row(sender, "Heap", bar(heapPct, 10, true) + " " + usageColor(heapPct)
                + bytes(jvm.getHeapMemoryUsed()) + " §7/ " + bytes(jvm.getHeapMemoryMax()));

        double gcOverhead = jvm.getGcOverhead();
        // GC overhead thresholds: below 2% is green, below 5% is yellow, and anything higher is
        // red.
        String gcColor = gcOverhead < 2 ? "§a" : gcOverhead < 5 ? "§e" : "§c";
        // The recent-window count is preferred when it is positive. Otherwise the lifetime total
        // is shown without a time span.
        String gcNote = jvm.getRecentGcCount() > 0
                ? jvm.getRecentGcCount() + " runs in " + duration(jvm.getWindowMs())
                : jvm.getGcCount() + " runs total";
        row(sender, "GC", gcColor + df2.format(gcOverhead) + "% §7overhead §8(§7" + gcNote + "§8)");
        row(sender, "Threads", "§f" + jvm.getThreadCount() + " §7active");

        if (detailed) {
            row(sender, "Java", "§7" + System.getProperty("java.version")
                    + " §8(" + System.getProperty("java.vendor") + ")");
            row(sender, "Non-Heap", "§f" + bytes(jvm.getNonHeapMemoryUsed()));
            row(sender, "Peak", "§f" + jvm.getPeakThreadCount() + " §7threads");
            // The JVM uptime is divided by 1000 to give the seconds that uptime expects, while the
            // server uptime is passed unchanged.
            row(sender, "Uptime", "§f" + uptime(jvm.getUptime() / 1000));
            for (GcStat g : jvm.getGcStats()) {
                // Collectors that have never run are skipped, so their zero averages do not
                // appear.
                if (g.getCollections() == 0) continue;
                row(sender, "  " + truncate(g.getName(), 18), "§f"
                        + df.format(g.getAvgTimeMs()) + "ms §7avg"
                        + (g.getAvgFrequencyMs() > 0 ? " §8• §7every " + duration(g.getAvgFrequencyMs()) : "")
                        + " §8• §7" + compact((int) Math.min(g.getCollections(), Integer.MAX_VALUE)) + " runs");
            }
        }
        send(sender, "");
    }

    private void showSpark(CommandSender sender, SparkStats s) {
        section(sender, "§b", "Spark");
        // Each spark block is shown only when its data is present: TPS via hasTps, MSPT via
        // hasMspt, and CPU via a non-negative 10-second process value.
        if (s.hasTps()) {
            row(sender, "TPS", tpsColor(s.getTps5s()) + df.format(s.getTps5s()) + " §8(5s) "
                    + tpsColor(s.getTps10s()) + df.format(s.getTps10s()) + " §8(10s) "
                    + tpsColor(s.getTps1m()) + df.format(s.getTps1m()) + " §8(1m) "
                    + tpsColor(s.getTps5m()) + df.format(s.getTps5m()) + " §8(5m)");
        }
        if (s.hasMspt()) {
            row(sender, "MSPT", "§7avg " + msptColor(s.getMsptMean()) + df.format(s.getMsptMean())
                    + " §8• §7med " + msptColor(s.getMsptMedian()) + df.format(s.getMsptMedian())
                    + " §8• §7p95 " + msptColor(s.getMsptP95()) + df.format(s.getMsptP95())
                    + " §8• §7max " + msptColor(s.getMsptMax()) + df.format(s.getMsptMax()) + "ms");
            // The 1-minute MSPT average is nested under the MSPT block and appears only when it is
            // non-negative.
            if (s.getMspt1m() >= 0) {
                row(sender, "  1m avg", msptColor(s.getMspt1m()) + df.format(s.getMspt1m()) + "ms");
            }
        }
        // Only the 10-second process CPU is checked, yet the row prints all four CPU values.
        if (s.getCpuProcess10s() >= 0) {
            row(sender, "CPU", "§7server " + usageColor(s.getCpuProcess10s())
                    + df.format(s.getCpuProcess10s()) + "% §8(10s) "
                    + usageColor(s.getCpuProcess1m()) + df.format(s.getCpuProcess1m()) + "% §8(1m)"
                    + " §8• §7system " + usageColor(s.getCpuSystem10s())
                    + df.format(s.getCpuSystem10s()) + "% §8(10s) "
                    + usageColor(s.getCpuSystem1m()) + df.format(s.getCpuSystem1m()) + "% §8(1m)");
        }
        send(sender, "");
    }

    private void showWorlds(CommandSender sender, List<WorldMetrics> worlds) {
        // An empty world list prints nothing at all, not even the section header.
        if (worlds.isEmpty()) return;
        section(sender, "§b", "Worlds");
        // At most five worlds are listed. With eight worlds, five rows print, followed by "+3 more
        // worlds".
        int shown = Math.min(worlds.size(), 5);
        for (int i = 0; i < shown; i++) {
            WorldMetrics w = worlds.get(i);
            row(sender, truncate(w.getName(), 16), "§f" + compact(w.getChunks()) + " §7chunks §8• §f"
                    + compact(w.getEntities()) + " §7entities §8• §f" + w.getPlayers() + " §7players");
        }
        if (worlds.size() > shown) {
            send(sender, "  §8+" + (worlds.size() - shown) + " more worlds");
        }
        send(sender, "");
    }

    private void showScores(CommandSender sender, PerformanceProfile p) {
        section(sender, "§b", "Scores");
        scoreRow(sender, "TPS", p.getTpsScore());
        scoreRow(sender, "CPU", p.getCpuScore());
        scoreRow(sender, "Memory", p.getMemoryScore());
        scoreRow(sender, "Disk", p.getDiskScore());
        scoreRow(sender, "JVM", p.getJvmScore());
        send(sender, "");
    }

    private void showDisks(CommandSender sender, List<DiskMetrics> disks) {
        section(sender, "§b", "Storage");
        // Unlike worlds, an empty disk list still prints the header and a placeholder line.
        if (disks.isEmpty()) {
            send(sender, "  §7No disk data available");
            send(sender, "");
            return;
        }
        // At most three disks are listed, and the remainder is counted in a trailing line.
        int shown = Math.min(disks.size(), 3);
        for (int i = 0; i < shown; i++) {
            DiskMetrics d = disks.get(i);
            // The model name is preferred. A null or empty model falls back to the device name,
            // and truncate turns an empty result into "Unknown".
            String name = d.getModel() != null && !d.getModel().isEmpty() ? d.getModel() : d.getName();
            row(sender, "Disk " + (i + 1), "§f" + truncate(name, 30)
                    + " §8(" + bytes(d.getSize()) + ")");
            row(sender, "  I/O", "§7read §f" + rate(d.getReadRate())
                    + " §8• §7write §f" + rate(d.getWriteRate()));
            // Busy thresholds: below 50% is green, below 85% is yellow, and anything higher is
            // red. The queue length is appended only when it is positive.
            String busyColor = d.getUtilization() < 50 ? "§a" : d.getUtilization() < 85 ? "§e" : "§c";
            row(sender, "  Busy", busyColor + df.format(d.getUtilization()) + "%"
                    + (d.getQueueLength() > 0 ? " §8• §7queue §f" + d.getQueueLength() : ""));
        }
        if (disks.size() > shown) {
            send(sender, "  §8+" + (disks.size() - shown) + " more disks");
        }
        send(sender, "");
    }

    private void showIssues(CommandSender sender, List<PerformanceIssue> issues) {
        section(sender, "§c", "Issues");
        for (PerformanceIssue issue : issues) {
            send(sender, "  " + severityColor(issue.getSeverity()) + "● §f"
                    + issue.getTitle() + " §8│ §7" + issue.getDescription());
        }
        send(sender, "");
    }

    private void showTips(CommandSender sender, List<String> tips) {
        section(sender, "§a", "Suggestions");
        // Tips are numbered from 1 by the post-increment in the loop.
        int i = 1;
        for (String tip : tips) {
            send(sender, "  §8" + i++ + ". §7" + tip);
        }
        send(sender, "");
    }

    public void sendHelp(CommandSender sender) {
        send(sender, "");
        send(sender, "§8§m                §r §b§lBENCHMARK HELP §8§m                ");
        send(sender, "");
        send(sender, "  §f/benchmark §8│ §7Quick benchmark");
        send(sender, "  §f/benchmark detailed §8│ §7Full report");
        send(sender, "  §f/benchmark tps §8│ §7Instant TPS, MSPT and heap");
        send(sender, "  §f/benchmark compare §8│ §7Diff the last two results");
        send(sender, "  §f/benchmark monitor §8│ §7Last background check");
        send(sender, "  §f/benchmark export [name] §8│ §7Save last result as JSON");
        send(sender, "  §f/benchmark clear §8│ §7Forget cached result");
        send(sender, "  §f/benchmark reload §8│ §7Reload config");
        send(sender, "");
        send(sender, "  §8Aliases: /bench, /perf");
        send(sender, "");
    }

    public void sendInfo(CommandSender sender, String msg) { send(sender, "§b▪ §7" + msg); }

    public void sendError(CommandSender sender, String msg) { send(sender, "§c▪ §7" + msg); }

    /**
     * Returns the formatted, color-filtered string instead of sending it, for callers that need
     * the text itself.
     */
    public String error(String msg) { return colors("§c▪ §7" + msg); }

    public String ago(long timestamp) {
        // A timestamp in the future is clamped to 0 seconds. For example, 125 s prints as "2m 5s"
        // and 3725 s as "1h 2m"; seconds are dropped once an hour is reached.
        long s = Math.max(0, (System.currentTimeMillis() - timestamp) / 1000);
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m " + (s % 60) + "s";
        return (s / 3600) + "h " + ((s % 3600) / 60) + "m";
    }

    /**
     * The difference is after minus before. For example, TPS rising from 18.2 to 19.6 gives diff
     * 1.4, which shows green as "(+1.4)" because higherIsBetter is true.
     */
    private void delta(CommandSender sender, String label, double before, double after, String unit, boolean higherIsBetter) {
        double diff = after - before;
        String color;
        // A change smaller than 0.05 is gray because one-decimal formatting cannot show it
        // meaningfully.
        if (Math.abs(diff) < 0.05) color = "§7";
        else color = (diff > 0) == higherIsBetter ? "§a" : "§c";
        // Only positive differences get an explicit "+", since negative ones already carry "-"
        // from formatting.
        String sign = diff > 0 ? "+" : "";
        row(sender, label, "§f" + df.format(before) + unit + " §7→ §f" + df.format(after) + unit
                + " " + color + "(" + sign + df.format(diff) + unit + ")");
    }

    private double heapPct(JVMMetrics jvm) {
        // Returns 0 when the heap maximum is not positive, which avoids dividing by zero. For
        // example, 3 GB used of 4 GB gives 75.
        return jvm.getHeapMemoryMax() > 0 ? jvm.getHeapMemoryUsed() * 100.0 / jvm.getHeapMemoryMax() : 0;
    }

    private void section(CommandSender sender, String color, String title) {
        send(sender, color + "▍ §f§l" + title);
    }

    private void row(CommandSender sender, String label, String value) {
        send(sender, "  §7" + label + " §8│ " + value);
    }

    private void scoreRow(CommandSender sender, String label, double value) {
        StringBuilder pad = new StringBuilder(label);
        while (pad.length() < 6) pad.append(' ');
        send(sender, "  §7" + pad + " §8│ " + bar(value, 16, false) + " §f" + df.format(value));
    }

    /** Renders a progress bar; highIsBad inverts the fill color. */
    private String bar(double pct, int len, boolean highIsBad) {
        // The input is clamped to 0..100 and the filled cell count is rounded. For example, 73%
        // over 10 cells gives 7.3, so 7 cells are filled and 3 are empty. With highIsBad, the
        // color is chosen from 100 − 73 = 27 and comes out gold; without it, 73 gives yellow.
        double v = Math.max(0, Math.min(100, pct));
        int filled = (int) Math.round(v / 100.0 * len);
        String color = valueColor(highIsBad ? 100 - v : v);
        StringBuilder b = new StringBuilder("§8[").append(color);
        for (int i = 0; i < filled; i++) b.append('█');
        b.append("§8");
        for (int i = filled; i < len; i++) b.append('░');
        b.append("§8]");
        return b.toString();
    }

    /**
     * Goodness bands: 75 and above is green, 50 to 75 is yellow, 25 to 50 is gold, and below 25 is
     * red.
     */
    private String valueColor(double goodness) {
        if (goodness >= 75) return "§a";
        if (goodness >= 50) return "§e";
        if (goodness >= 25) return "§6";
        return "§c";
    }

    /** Color for a usage value where lower is better. */
    private String usageColor(double pct) {
        // Inverts usage into goodness. For example, 80% usage becomes 20 and shows red.
        return valueColor(100 - pct);
    }

    private String tpsColor(double tps) {
        // TPS bands: 19 and above is green, 17 is yellow, 15 is gold, and anything lower is red.
        return tps >= 19 ? "§a" : tps >= 17 ? "§e" : tps >= 15 ? "§6" : "§c";
    }

    private String msptColor(double mspt) {
        // MSPT bands: below 40 ms is green, below 50 ms is yellow, and anything higher is red. At
        // 20 ticks per second, each tick has a 50 ms budget.
        return mspt < 40 ? "§a" : mspt < 50 ? "§e" : "§c";
    }

    private String gradeColor(PerformanceGrade grade) {
        // Any grade not listed falls back to gray.
        switch (grade) {
            case EXCEPTIONAL: return "§b";
            case EXCELLENT: return "§a";
            case GOOD: return "§e";
            case FAIR: return "§6";
            case POOR: return "§c";
            case CRITICAL: return "§4";
            default: return "§7";
        }
    }

    private String severityColor(IssueSeverity severity) {
        // Any severity not listed, including the lowest, maps to yellow.
        switch (severity) {
            case CRITICAL: return "§4";
            case HIGH: return "§c";
            case MEDIUM: return "§6";
            default: return "§e";
        }
    }

    private String duration(long ms) {
        // At one minute or more, milliseconds are dropped. For example, 125000 gives "2m 5s", 1500
        // gives "1.5s" and 800 gives "800ms".
        if (ms >= 60000) return (ms / 60000) + "m " + ((ms % 60000) / 1000) + "s";
        if (ms >= 1000) return df.format(ms / 1000.0) + "s";
        return ms + "ms";
    }

    private String uptime(long seconds) {
        // For example, 90061 s splits into 1 day, 1 hour and 1 minute, printed as "1d 1h 1m".
        // Seconds are never shown, so 45 s prints as "0m".
        long d = seconds / 86400;
        long h = (seconds % 86400) / 3600;
        long min = (seconds % 3600) / 60;
        if (d > 0) return d + "d " + h + "h " + min + "m";
        if (h > 0) return h + "h " + min + "m";
        return min + "m";
    }

    private String compact(int n) {
        // For example, 1234 gives "1.2K" and 2500000 gives "2.5M". Values below 1000, including
        // negatives, print unchanged.
        if (n >= 1000000) return df.format(n / 1_000_000.0) + "M";
        if (n >= 1000) return df.format(n / 1000.0) + "K";
        return String.valueOf(n);
    }

    private String bytes(long bytes) {
        // Uses binary units. For example, 1536 gives "1.5 KB" and 3·1024³ gives "3 GB". Negative
        // sizes print as "0 B".
        if (bytes >= 1024L * 1024 * 1024 * 1024) return df.format(bytes / (1024.0 * 1024 * 1024 * 1024)) + " TB";
        if (bytes >= 1024L * 1024 * 1024) return df.format(bytes / (1024.0 * 1024 * 1024)) + " GB";
        if (bytes >= 1024L * 1024) return df.format(bytes / (1024.0 * 1024)) + " MB";
        if (bytes >= 1024) return df.format(bytes / 1024.0) + " KB";
        return Math.max(bytes, 0) + " B";
    }

    /**
     * The cast drops any fraction of a byte, so 1023.9 bytes per second prints as "1023 B/s".
     */
    private String rate(double bytesPerSec) { return bytes((long) bytesPerSec) + "/s"; }

    private String freq(long hz) {
        // Uses decimal units. For example, 3600000000 Hz gives "3.6 GHz" and 800000000 Hz gives
        // "800 MHz".
        if (hz >= 1_000_000_000L) return df2.format(hz / 1_000_000_000.0) + " GHz";
        if (hz >= 1_000_000L) return df.format(hz / 1_000_000.0) + " MHz";
        return hz + " Hz";
    }

    private String truncate(String s, int max) {
        if (s == null || s.isEmpty()) return "Unknown";
        // Null or empty input becomes "Unknown". Longer strings keep max − 1 characters plus an
        // ellipsis, so the result is exactly max characters long.
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    private void send(CommandSender sender, String msg) {
        // Every chat line goes through colors here, which is what makes the color setting apply to
        // all output.
        sender.sendMessage(colors(msg));
    }

    private String colors(String msg) {
        // When colors are off, each § followed by a lowercase or digit code from 0-9, a-f, k-o, r
        // or x is removed. For example, "§c▪ §7Hi" becomes "▪ Hi".
        return config.useColors() ? msg : msg.replaceAll("§[0-9a-fk-orx]", "");
    }
}
