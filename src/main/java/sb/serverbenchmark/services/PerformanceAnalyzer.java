/*
 * Turns one SystemMetrics snapshot into a PerformanceProfile by scoring TPS, CPU, memory, disk and
 * JVM each on 0 to 100 and blending them with weights from the configuration into an overall
 * score. That score picks the grade and scales the player recommendation. findIssues and suggest
 * read the same snapshot separately, checking it against fixed limits and configured thresholds to
 * build a sorted issue list and plain text tips. The only shared state is the
 * ConfigurationService, whose getters are called again on every analyze call, so changed settings
 * take effect on the next analysis.
 */
package sb.serverbenchmark.services;

import java.util.ArrayList;
import java.util.List;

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
import sb.serverbenchmark.models.SystemMetrics;
import sb.serverbenchmark.models.WorldMetrics;

public class PerformanceAnalyzer {

    /**
     * Source of the five weights and the warning and critical TPS, CPU and memory thresholds;
     * values are read at use and never cached here.
     */
    private final ConfigurationService config;

    public PerformanceAnalyzer(ConfigurationService config) {
        this.config = config;
    }

    public PerformanceProfile analyze(SystemMetrics metrics) {
        double tps = scoreTps(metrics.getServerMetrics());
        double cpu = scoreCpu(metrics.getCpuMetrics());
        double mem = scoreMemory(metrics.getMemoryMetrics(), metrics.getJvmMetrics());
        double disk = scoreDisk(metrics.getDiskMetrics());
        double jvm = scoreJvm(metrics.getJvmMetrics());

        double[] w = weights();
        // Every sub-score stays within 0 to 100 and the weights from weights() add up to 1, so the
        // overall score stays in that range too.
        double overall = tps * w[0] + cpu * w[1] + mem * w[2] + disk * w[3] + jvm * w[4];

        return PerformanceProfile.builder()
                .overallScore(overall)
                .tpsScore(tps)
                .cpuScore(cpu)
                .memoryScore(mem)
                .diskScore(disk)
                .jvmScore(jvm)
                .grade(gradeFor(overall))
                .playerRecommendation(recommend(overall, metrics))
                .issues(findIssues(metrics))
                .optimizationSuggestions(suggest(metrics))
                .build();
    }

    /**
     * Negative weights count as zero and the rest are divided by their sum. For example, 2,1,1,0,0
     * gives 0.5,0.25,0.25,0,0. If every weight is zero or negative, fixed defaults that also add
     * up to 1 are used instead.
     */
    private double[] weights() {
        double[] w = {config.getTpsWeight(), config.getCpuWeight(), config.getMemoryWeight(),
                config.getDiskWeight(), config.getJvmWeight()};
        double sum = 0;
        for (double v : w) sum += Math.max(v, 0);
        if (sum <= 0) return new double[]{0.35, 0.25, 0.20, 0.10, 0.10};
        for (int i = 0; i < w.length; i++) w[i] = Math.max(w[i], 0) / sum;
        return w;
    }

    private double scoreTps(ServerMetrics m) {
        // Smooth curve from the current TPS: 20 perfect, 19 good, 18 average,
        // 16 poor, 14 bad, below 14 critical.
        double tps = m.getTps();
        double tpsScore;
        // Each band is linear. For example, 18.5 TPS gives 80+0.5*10=85, 19.5 gives 95.5, and 10
        // falls to the bottom branch as 28.5. Negative TPS scores 0.
        if (tps >= 19.9) tpsScore = 100;
        else if (tps >= 19.0) tpsScore = 90 + (tps - 19.0) * 11;
        else if (tps >= 18.0) tpsScore = 80 + (tps - 18.0) * 10;
        else if (tps >= 16.0) tpsScore = 60 + (tps - 16.0) * 10;
        else if (tps >= 14.0) tpsScore = 40 + (tps - 14.0) * 10;
        else tpsScore = Math.max(0, tps * 2.85);

        double mspt = m.getMspt();
        if (mspt > 0) {
            // Tick time blends in separately: full marks up to 35ms, dropping to zero at 65ms.
            double msptScore = clamp(100 - ((mspt - 35.0) * (100.0 / 30.0)), 0, 100);
            return tpsScore * 0.6 + msptScore * 0.4;
        }
        // A tick time of zero or less is treated as unavailable, so TPS alone decides the score.
        return clamp(tpsScore, 0, 100);
    }

    private double scoreCpu(CPUMetrics m) {
        // Load is inverted, so 30% current load gives 70.
        double load = 100.0 - clamp(m.getCurrentLoad(), 0, 100);
        double avgScore = 100;
        // A negative load average or a core count of zero skips this check, leaving avgScore at
        // 100. A load of 6 on 4 cores is a ratio of 1.5, giving 100-80=20, so with 30% load the
        // result is 70*0.65+20*0.35=52.5.
        if (m.getLoadAverage1Min() >= 0 && m.getLogicalCores() > 0) {
            double ratio = m.getLoadAverage1Min() / m.getLogicalCores();
            if (ratio > 0.7) avgScore = clamp(100 - (ratio - 0.7) * 100, 0, 100);
        }
        return load * 0.65 + avgScore * 0.35;
    }

    private double scoreMemory(MemoryMetrics mem, JVMMetrics jvm) {
        double sysScore = 100.0 - clamp(mem.getUsagePercentage(), 0, 100);
        double jvmScore = 100;
        if (jvm.getMaxMemory() > 0) {
            double pct = jvm.getUsedMemory() * 100.0 / jvm.getMaxMemory();
            jvmScore = 100.0 - clamp(pct, 0, 100);
        }
        double swapScore = 100;
        if (mem.getSwapTotal() > 0) {
            double pct = mem.getSwapUsed() * 100.0 / mem.getSwapTotal();
            // Swap use counts double, so half of swap in use already drives swapScore to 0.
            swapScore = 100.0 - clamp(pct * 2, 0, 100);
        }
        return sysScore * 0.5 + jvmScore * 0.35 + swapScore * 0.15;
    }

    private double scoreDisk(List<DiskMetrics> disks) {
        // Having no disks brings no penalty, and the score is a plain average, so one busy disk
        // among several is diluted.
        if (disks.isEmpty()) return 100;
        double total = 0;
        for (DiskMetrics d : disks) {
            double utilScore = 100.0 - clamp(d.getUtilization(), 0, 100);
            // Each queued request costs 15 points, so a queue of 4 leaves 40 and 7 or more leaves
            // 0.
            double queueScore = 100.0 - clamp(d.getQueueLength() * 15L, 0, 100);
            total += utilScore * 0.6 + queueScore * 0.4;
        }
        return total / disks.size();
    }

    private double scoreJvm(JVMMetrics m) {
        // GC overhead is in percent, so 5% or more gives gcScore 0.
        double gcScore = clamp(100.0 - m.getGcOverhead() * 20.0, 0, 100);
        double heapScore = 100;
        if (m.getHeapMemoryMax() > 0) {
            double pct = m.getHeapMemoryUsed() * 100.0 / m.getHeapMemoryMax();
            // Heap use only hurts above 75%. At 90% the heap score is 100-15*4=40.
            if (pct > 75) heapScore = clamp(100 - (pct - 75) * 4, 0, 100);
        }
        double threadScore = 100;
        // Above 500 threads, each 5 extra threads cost one point, so 700 threads give 60.
        if (m.getThreadCount() > 500) threadScore = clamp(100 - (m.getThreadCount() - 500) / 5.0, 0, 100);
        return gcScore * 0.4 + heapScore * 0.4 + threadScore * 0.2;
    }

    /**
     * Each lower bound is inclusive, so exactly 85 is EXCELLENT.
     */
    private PerformanceGrade gradeFor(double score) {
        if (score >= 95) return PerformanceGrade.EXCEPTIONAL;
        if (score >= 85) return PerformanceGrade.EXCELLENT;
        if (score >= 75) return PerformanceGrade.GOOD;
        if (score >= 60) return PerformanceGrade.FAIR;
        if (score >= 40) return PerformanceGrade.POOR;
        return PerformanceGrade.CRITICAL;
    }

    private PlayerRecommendation recommend(double score, SystemMetrics m) {
        ServerMetrics srv = m.getServerMetrics();
        // A negative max memory counts as 0 GB. That makes memCap 0, and the later clamp then
        // lifts optimal to 5.
        double heapGB = Math.max(m.getJvmMetrics().getMaxMemory(), 0L) / (1024.0 * 1024.0 * 1024.0);
        int cores = Math.max(m.getCpuMetrics().getLogicalCores(), 1);

        // Base capacity on hardware: roughly 25 players per GB of heap and
        // 15 per logical core, whichever runs out first.
        double memCap = heapGB * 25;
        double cpuCap = cores * 15;
        // With a 4 GB heap and 8 cores, memCap is 100 and cpuCap is 120. The smaller one, 100,
        // scaled by an overall score of 80, gives 80.
        double capacity = Math.min(memCap, cpuCap) * (clamp(score, 0, 100) / 100.0);

        // Now clamp by what is actually happening. Tick time leaves a 45ms
        // budget; dividing that headroom by measured per-player cost gives a
        // ceiling from real behaviour rather than the hardware guess above.
        int online = srv.getOnlinePlayers();
        double mspt = srv.getMspt();
        // Under 5 players the measured per-player cost is too noisy to trust, so only the hardware
        // estimate is used.
        if (online >= 5 && mspt > 0) {
            // A 5ms baseline is taken off first, and the 0.2 floor keeps the division from blowing
            // up. With 20 online at 25ms, the cost is 1.0ms per player, leaving 20 more players of
            // headroom. The 80 from above is cut to min(80,40)=40, then held there by the floor of
            // 16.
            double perPlayer = Math.max(0.2, (mspt - 5.0) / online);
            double headroom = Math.max(0, 45.0 - mspt) / perPlayer;
            capacity = Math.min(capacity, online + headroom);
            // Never suggest less than ~80% of the players online now.
            capacity = Math.max(capacity, online * 0.8);
        }

        // This cut comes after the 80% floor, so low TPS can push capacity below what is online
        // now.
        if (srv.getTps() < config.getWarningTps()) capacity *= 0.75;

        // The cast truncates. For an optimal of 40 the result is min 20 and max 60. The max is
        // never below optimal and never above 500.
        int optimal = (int) clamp(capacity, 5, 500);
        int min = Math.max(1, optimal / 2);
        int max = (int) clamp(optimal * 1.5, optimal, 500);
        return new PlayerRecommendation(min, optimal, max);
    }

    private List<PerformanceIssue> findIssues(SystemMetrics m) {
        List<PerformanceIssue> issues = new ArrayList<>();
        ServerMetrics srv = m.getServerMetrics();
        CPUMetrics cpu = m.getCpuMetrics();
        MemoryMetrics mem = m.getMemoryMetrics();
        JVMMetrics jvm = m.getJvmMetrics();

        // Server health. A low 15-minute average with a healthy current TPS is reported as recent lag.
        double tpsForAssessment = srv.getTps();
        if (tpsForAssessment < config.getCriticalTps()) {
            issues.add(new PerformanceIssue(IssueSeverity.CRITICAL, "Very low TPS",
                    String.format("TPS at %.1f, server is lagging heavily", tpsForAssessment)));
        } else if (tpsForAssessment < config.getWarningTps()) {
            issues.add(new PerformanceIssue(IssueSeverity.HIGH, "Low TPS",
                    String.format("TPS at %.1f, players may notice lag", tpsForAssessment)));
        } else if (srv.getTps15m() >= 0 && srv.getTps15m() < config.getWarningTps()
                && srv.getTps() >= config.getWarningTps()) {
            issues.add(new PerformanceIssue(IssueSeverity.LOW, "Recent lag",
                    String.format("TPS fine now but averaged %.1f over 15 minutes", srv.getTps15m())));
        }

        // These tick limits are fixed at 50 and 40ms and do not come from the configuration.
        if (srv.getMspt() > 50) {
            issues.add(new PerformanceIssue(IssueSeverity.HIGH, "Overloaded ticks",
                    String.format("Average tick takes %.1fms, over the 50ms budget", srv.getMspt())));
        } else if (srv.getMspt() > 40) {
            issues.add(new PerformanceIssue(IssueSeverity.MEDIUM, "Slow ticks",
                    String.format("Average tick takes %.1fms, close to the 50ms budget", srv.getMspt())));
        }

        // CPU: tell the user whether this machine is struggling or Minecraft is.
        if (cpu.getCurrentLoad() > config.getCriticalCpu()) {
            issues.add(new PerformanceIssue(IssueSeverity.CRITICAL, "CPU maxed out",
                    String.format("System CPU at %.0f%%", cpu.getCurrentLoad())));
        } else if (cpu.getCurrentLoad() > config.getWarningCpu()) {
            issues.add(new PerformanceIssue(IssueSeverity.MEDIUM, "High CPU load",
                    String.format("System CPU at %.0f%%", cpu.getCurrentLoad())));
        }
        // This check can fire alongside a CPU load issue. With the machine at 90% and the process
        // at 30%, 30 is under 45, so it is flagged. A negative process load skips it.
        if (cpu.getProcessLoad() >= 0 && cpu.getCurrentLoad() > config.getWarningCpu()
                && cpu.getProcessLoad() < cpu.getCurrentLoad() * 0.5) {
            issues.add(new PerformanceIssue(IssueSeverity.MEDIUM, "Noisy neighbour",
                    String.format("Server uses %.0f%% CPU but the machine is at %.0f%%",
                            cpu.getProcessLoad(), cpu.getCurrentLoad())));
        }

        // Memory.
        if (mem.getUsagePercentage() > config.getCriticalMemory()) {
            issues.add(new PerformanceIssue(IssueSeverity.HIGH, "RAM nearly full",
                    String.format("System memory at %.0f%%", mem.getUsagePercentage())));
        } else if (mem.getUsagePercentage() > config.getWarningMemory()) {
            issues.add(new PerformanceIssue(IssueSeverity.MEDIUM, "High RAM usage",
                    String.format("System memory at %.0f%%", mem.getUsagePercentage())));
        }
        if (mem.getSwapTotal() > 0 && mem.getSwapUsed() > mem.getSwapTotal() / 2) {
            issues.add(new PerformanceIssue(IssueSeverity.MEDIUM, "Heavy swapping",
                    "Over half of swap is in use, expect slowdowns"));
        }

        // JVM and garbage collection.
        if (jvm.getHeapMemoryMax() > 0) {
            double heapPct = jvm.getHeapMemoryUsed() * 100.0 / jvm.getHeapMemoryMax();
            if (heapPct > 90) {
                issues.add(new PerformanceIssue(IssueSeverity.HIGH, "Heap nearly full",
                        String.format("JVM heap at %.0f%%, GC pressure incoming", heapPct)));
            }
        }
        double gcOverhead = jvm.getGcOverhead();
        if (gcOverhead > 5) {
            issues.add(new PerformanceIssue(IssueSeverity.HIGH, "GC thrashing",
                    String.format("%.1f%% of time spent in garbage collection", gcOverhead)));
        } else if (gcOverhead > 2) {
            issues.add(new PerformanceIssue(IssueSeverity.MEDIUM, "GC overhead",
                    String.format("%.1f%% of time spent in garbage collection", gcOverhead)));
        }
        // Only the first collector averaging over 200ms is reported, so the list holds at most one
        // such issue.
        for (GcStat g : jvm.getGcStats()) {
            if (g.getAvgTimeMs() > 200 && g.getCollections() > 0) {
                issues.add(new PerformanceIssue(IssueSeverity.MEDIUM, "Long GC pauses",
                        String.format("%s averages %.0fms per collection", g.getName(), g.getAvgTimeMs())));
                break;
            }
        }
        // Only flag a small heap when the server allows more than 20 players.
        if (jvm.getHeapMemoryMax() > 0 && jvm.getHeapMemoryMax() < 2L * 1024 * 1024 * 1024
                && srv.getMaxPlayers() > 20) {
            issues.add(new PerformanceIssue(IssueSeverity.LOW, "Small heap",
                    "Under 2GB allocated, tight for more than 20 players"));
        }

        // Disk.
        for (DiskMetrics d : m.getDiskMetrics()) {
            if (d.getUtilization() > 90) {
                issues.add(new PerformanceIssue(IssueSeverity.MEDIUM, "Disk saturated",
                        String.format("%s at %.0f%% busy during sample", d.getName(), d.getUtilization())));
                break;
            }
        }

        // Most severe first.
        issues.sort((a, b) -> a.getSeverity().compareTo(b.getSeverity()));
        return issues;
    }

    private List<String> suggest(SystemMetrics m) {
        List<String> tips = new ArrayList<>();
        ServerMetrics srv = m.getServerMetrics();
        CPUMetrics cpu = m.getCpuMetrics();
        JVMMetrics jvm = m.getJvmMetrics();
        // Lag here uses fixed limits of 19 TPS and 45ms, not the configured warning TPS used by
        // findIssues.
        boolean laggy = srv.getTps() < 19.0 || srv.getMspt() > 45.0;

        // Lag advice: individual plugins and worlds are not measured here,
        // spark's profiler is the tool that can.
        if (laggy) {
            // Calling equals on the constant means a null TPS source gets the install tip.
            tips.add("Spark".equals(srv.getTpsSource())
                    ? "Run /spark profiler to find the heavy plugin or world"
                    : "Install spark and run /spark profiler to find the heavy plugin or world");
            tips.add("Lower view-distance and simulation-distance in server.properties");
            tips.add("Reduce entity-activation-range in spigot.yml");
        }
        // Process load times cores below 150 means low total use. For example, 12 on 8 cores gives
        // 96.
        if (laggy && cpu.getProcessLoad() >= 0 && cpu.getLogicalCores() > 1
                && cpu.getProcessLoad() * cpu.getLogicalCores() < 150) {
            tips.add("Lag with low CPU use means the main thread is the bottleneck, "
                    + "faster single core speed helps more than extra cores");
        }
        if (srv.getTotalEntities() > 5000) tips.add("Entity count is high, check farms and mob stacking");
        for (WorldMetrics w : srv.getWorlds()) {
            // Only the first empty world holding more than 500 chunks is named.
            if (w.getPlayers() == 0 && w.getChunks() > 500) {
                tips.add("World " + w.getName() + " has " + w.getChunks()
                        + " chunks loaded with nobody in it, check chunk loaders");
                break;
            }
        }
        // System specific.
        if (cpu.getCurrentLoad() > config.getWarningCpu())
            tips.add("Check for other processes competing for CPU on this machine");
        if (jvm.getHeapMemoryMax() > 0
                && jvm.getHeapMemoryUsed() > jvm.getHeapMemoryMax() * 0.8)
            tips.add("Raise max heap with -Xmx and use Aikar's GC flags");
        if (jvm.getGcOverhead() > 2)
            tips.add("GC is busy, make sure -Xms equals -Xmx and G1 flags are set");
        if (m.getMemoryMetrics().getSwapTotal() > 0 && m.getMemoryMetrics().getSwapUsed() > 0
                && m.getMemoryMetrics().getUsagePercentage() > config.getWarningMemory())
            tips.add("Add RAM or lower allocations so the OS stops swapping");
        return tips;
    }

    /**
     * If min were above max, min would win, but every caller here passes min at or below max.
     */
    private double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
