/*
 * Gathers host, JVM and Minecraft server statistics into model objects, using OSHI for hardware
 * and the OS, JMX beans for the JVM, Bukkit for worlds and players, and optional Spark data.
 * Several collectors take one reading, sleep for the configured sample time and take a second, so
 * each of those calls blocks its thread for that long. collectServerMetrics refreshes the cached
 * Spark snapshot, which collectCPUMetrics and collectJVMMetrics then read, so calling it first
 * lets them prefer Spark values. GC overhead is measured against gcMark, a baseline that moves
 * forward only after a window of 30 seconds or more has been used.
 */
package sb.serverbenchmark.services;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

import sb.serverbenchmark.hooks.SparkHook;
import sb.serverbenchmark.models.CPUMetrics;
import sb.serverbenchmark.models.DiskMetrics;
import sb.serverbenchmark.models.GcStat;
import sb.serverbenchmark.models.JVMMetrics;
import sb.serverbenchmark.models.MemoryMetrics;
import sb.serverbenchmark.models.ServerMetrics;
import sb.serverbenchmark.models.SparkStats;
import sb.serverbenchmark.models.WorldMetrics;

public class MetricsCollector {

    private final ConfigurationService config;
    private final HardwareAbstractionLayer hardware;
    private final OperatingSystem os;
    /**
     * Last Spark snapshot, or null when Spark was unavailable or its collection failed; volatile
     * so a write from one thread is seen by readers on another.
     */
    private volatile SparkStats spark;
    /**
     * Baseline of {total GC time ms, total GC count, wall-clock ms}; it is always replaced as a
     * whole array, never changed in place.
     */
    private volatile long[] gcMark;

    public MetricsCollector(ConfigurationService config) {
        this.config = config;
        SystemInfo info = new SystemInfo();
        this.hardware = info.getHardware();
        this.os = info.getOperatingSystem();
        // Starts the GC window at construction, so the first collectJVMMetrics call measures from
        // here.
        this.gcMark = mark(gcTotals(ManagementFactory.getGarbageCollectorMXBeans()));
    }

    /**
     * Checks run in order: the config switch, then the plugin by name, then whether the Spark API
     * class can be loaded, so SparkHook is used only when that class resolves.
     */
    public boolean sparkAvailable() {
        if (!config.useSpark()) {
            return false;
        }
        if (Bukkit.getPluginManager().getPlugin("spark") == null) {
            return false;
        }
        try {
            Class.forName("me.lucko.spark.api.Spark");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Any Throwable from SparkHook, including linkage errors, yields null, and the cache is
     * overwritten even with null, so a failed collection clears stale Spark data for the other
     * collectors.
     */
    public SparkStats collectSpark() {
        SparkStats stats = null;
        if (sparkAvailable()) {
            try {
                stats = new SparkHook().collect();
            } catch (Throwable ignored) {
            }
        }
        spark = stats;
        return stats;
    }

    public SparkStats lastSpark() {
        return spark;
    }

    /**
     * Takes a process snapshot and system tick counters, sleeps sampleMs, then derives system load
     * from the tick deltas. Process load prefers Spark's 10-second figure; otherwise OSHI's load
     * between the two process snapshots is divided by the logical core count, so 4 cores and a raw
     * value of 2.0 give 200 / 4 = 50%.
     */
    public CPUMetrics collectCPUMetrics() {
        CentralProcessor cpu = hardware.getProcessor();
        int pid = os.getProcessId();
        OSProcess before = os.getProcess(pid);
        long[] prevTicks = cpu.getSystemCpuLoadTicks();

        sleep(config.getSampleMs());

        double load = Math.max(0.0, cpu.getSystemCpuLoadBetweenTicks(prevTicks) * 100.0);
        // OSHI returns negative entries for averages the platform does not provide.
        double[] loadAvg = cpu.getSystemLoadAverage(3);
        // Clamped to at least 1 so the per-core division never divides by zero.
        int logical = Math.max(1, cpu.getLogicalProcessorCount());
        // -1 marks process load as unknown when neither Spark nor a second process snapshot is
        // available.
        double processLoad = -1;

        SparkStats s = spark;
        if (s != null && s.getCpuProcess10s() >= 0) {
            processLoad = s.getCpuProcess10s();
        } else if (before != null) {
            OSProcess after = os.getProcess(pid);
            if (after != null) {
                processLoad = Math.min(100,
                        Math.max(0, after.getProcessCpuLoadBetweenTicks(before) * 100.0 / logical));
            }
        }

        // Spark's system figure replaces the OSHI value only when the tick delta produced 0 or
        // less.
        if (s != null && s.getCpuSystem10s() >= 0 && load <= 0) {
            load = s.getCpuSystem10s();
        }

        return CPUMetrics.builder()
                .processorName(cpu.getProcessorIdentifier().getName().trim())
                .physicalCores(cpu.getPhysicalProcessorCount())
                .logicalCores(cpu.getLogicalProcessorCount())
                .currentLoad(Math.min(load, 100))
                .processLoad(processLoad)
                .loadAverage1Min(loadAvg[0])
                .loadAverage5Min(loadAvg[1])
                .loadAverage15Min(loadAvg[2])
                .currentFrequency(averageFrequency(cpu))
                .maxFrequency(Math.max(cpu.getMaxFreq(), 0))
                .contextSwitches(cpu.getContextSwitches())
                .interrupts(cpu.getInterrupts())
                .build();
    }

    /**
     * total is at least 1 so the percentage stays finite; available is clamped into [0, total] so
     * used is never negative. Example: 16 GiB total and 4 GiB available give 12 GiB used, 75%.
     */
    public MemoryMetrics collectMemoryMetrics() {
        GlobalMemory mem = hardware.getMemory();
        long total = Math.max(mem.getTotal(), 1);
        long available = Math.max(0, Math.min(mem.getAvailable(), total));
        long used = total - available;

        return MemoryMetrics.builder()
                .totalMemory(total)
                .availableMemory(available)
                .usedMemory(used)
                .usagePercentage((double) used / total * 100.0)
                .virtualMemoryTotal(mem.getVirtualMemory().getVirtualMax())
                .virtualMemoryUsed(mem.getVirtualMemory().getVirtualInUse())
                .swapTotal(mem.getVirtualMemory().getSwapTotal())
                .swapUsed(mem.getVirtualMemory().getSwapUsed())
                .pageSize(mem.getPageSize())
                .build();
    }

    /**
     * Records each disk's cumulative read bytes, write bytes and transfer time, sleeps, refreshes
     * with updateAttributes and divides the deltas by the measured elapsed time, not the
     * configured one. Example: 50 MB more read over 0.5 s is 100 MB/s, and 250 ms of transfer time
     * over 500 ms is 50% utilization.
     */
    public List<DiskMetrics> collectDiskMetrics() {
        List<HWDiskStore> disks = hardware.getDiskStores();
        // Keyed by disk name, so disks sharing a name share one baseline and the last one wins.
        Map<String, long[]> snapshot = new HashMap<>();
        for (HWDiskStore disk : disks) {
            snapshot.put(disk.getName(),
                    new long[]{disk.getReadBytes(), disk.getWriteBytes(), disk.getTransferTime()});
        }

        long sampleMs = config.getSampleMs();
        long start = System.nanoTime();
        sleep(sampleMs);

        List<DiskMetrics> list = new ArrayList<>();
        for (HWDiskStore disk : disks) {
            disk.updateAttributes();
        }
        // At least 1 ms keeps the rate divisions finite if the sleep ended early.
        double elapsedMs = Math.max(1.0, (System.nanoTime() - start) / 1e6);
        double seconds = elapsedMs / 1000.0;

        for (HWDiskStore disk : disks) {
            // Disks reporting no size are snapshotted but left out of the result.
            if (disk.getSize() <= 0) {
                continue;
            }
            // A disk with no snapshot entry gets zero baselines, so its rate covers its whole
            // counter.
            long[] prev = snapshot.getOrDefault(disk.getName(), new long[3]);
            // Negative deltas, such as after a counter reset, are clamped to 0.
            double readRate = Math.max(0, disk.getReadBytes() - prev[0]) / seconds;
            double writeRate = Math.max(0, disk.getWriteBytes() - prev[1]) / seconds;
            double utilization = Math.min(100, Math.max(0, disk.getTransferTime() - prev[2]) * 100.0 / elapsedMs);

            list.add(DiskMetrics.builder()
                    .name(disk.getName())
                    .model(disk.getModel())
                    .size(disk.getSize())
                    .readBytes(disk.getReadBytes())
                    .writeBytes(disk.getWriteBytes())
                    .readRate(readRate)
                    .writeRate(writeRate)
                    .utilization(utilization)
                    .queueLength(disk.getCurrentQueueLength())
                    .build());
        }
        return list;
    }

    /**
     * Sums chunks and entities across worlds and sorts worlds by entity count, highest first. TPS
     * comes from Spark when it has TPS, with 10s as current and 1m/5m/15m as history; otherwise
     * from the server's TPS array. If neither is available, TPS is left unset on the builder.
     */
    public ServerMetrics collectServerMetrics() {
        List<WorldMetrics> worlds = new ArrayList<>();
        int chunks = 0;
        int entities = 0;
        for (World w : Bukkit.getWorlds()) {
            int c = w.getLoadedChunks().length;
            int e = w.getEntities().size();
            chunks += c;
            entities += e;
            worlds.add(new WorldMetrics(w.getName(), c, e, w.getPlayers().size()));
        }
        worlds.sort((a, b) -> Integer.compare(b.getEntities(), a.getEntities()));

        ServerMetrics.Builder b = ServerMetrics.builder()
                .onlinePlayers(Bukkit.getOnlinePlayers().size())
                .maxPlayers(Bukkit.getMaxPlayers())
                .loadedChunks(chunks)
                .totalEntities(entities)
                .worlds(worlds)
                .serverVersion(Bukkit.getVersion())
                .bukkitVersion(Bukkit.getBukkitVersion())
                .osName(os.getFamily() + " " + os.getVersionInfo().getVersion())
                .uptime(os.getSystemUptime());

        // Also refreshes the shared Spark cache read by the CPU and JVM collectors.
        SparkStats s = collectSpark();
        double[] history = tpsArray();
        if (s != null && s.hasTps()) {
            b.tps(clampTps(s.getTps10s()))
                    .tpsHistory(clampTps(s.getTps1m()), clampTps(s.getTps5m()), clampTps(s.getTps15m()))
                    .tpsSource("Spark");
        } else if (history != null && history.length >= 3 && !Double.isNaN(history[0])) {
            b.tps(clampTps(history[0]))
                    .tpsHistory(clampTps(history[0]), clampTps(history[1]), clampTps(history[2]))
                    .tpsSource(tpsSource());
        }

        // Spark's mean MSPT overrides the reflective value only when Spark reports MSPT.
        double mspt = currentMspt();
        if (s != null && s.hasMspt()) {
            mspt = Math.max(0, s.getMsptMean());
        }
        b.mspt(mspt);

        return b.build();
    }

    /**
     * Blocks for sampleMs, then compares current GC totals with gcMark; the window is wall-clock
     * milliseconds since the mark.
     */
    public JVMMetrics collectJVMMetrics() {
        Runtime rt = Runtime.getRuntime();
        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        List<GarbageCollectorMXBean> beans = ManagementFactory.getGarbageCollectorMXBeans();

        sleep(config.getSampleMs());

        long[] now = gcTotals(beans);
        long[] mark = gcMark;

        long window = Math.max(0, now[2] - mark[2]);
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();

        long recentTime = Math.max(0, now[0] - mark[0]);
        long recentCount = Math.max(0, now[1] - mark[1]);

        SparkStats s = spark;
        double overhead;
        List<GcStat> stats = new ArrayList<>();

        // Use the GC delta since the last mark once it spans at least 30 seconds
        if (window >= 30000) {
            // Overhead is GC ms per wall ms: 600 ms of GC over a 30000 ms window is 2%. The mark
            // advances only here, so shorter windows keep accumulating until they reach 30 s.
            overhead = Math.min(100, recentTime * 100.0 / window);
            gcMark = mark(now);
        } else if (s != null && !s.getGc().isEmpty()) {
            overhead = 0;
            for (GcStat g : s.getGc()) {
                overhead += g.getOverheadPercent();
            }
            overhead = Math.min(100, overhead);
            recentTime = 0;
            recentCount = 0;
            window = 0;
        } else {
            // Last resort: lifetime GC time over JVM uptime, so 5000 ms over 500000 ms is 1%.
            overhead = uptime > 0 ? Math.min(100, now[0] * 100.0 / uptime) : 0;
            recentTime = 0;
            recentCount = 0;
            window = 0;
        }

        if (s != null && !s.getGc().isEmpty()) {
            stats = s.getGc();
        } else {
            for (GarbageCollectorMXBean gc : beans) {
                long count = Math.max(0, gc.getCollectionCount());
                long time = Math.max(0, gc.getCollectionTime());
                double avg = count > 0 ? (double) time / count : 0;
                // Average ms between collections over the uptime: 600000 ms and 300 collections
                // give 2000.
                long freq = count > 0 ? uptime / count : 0;
                stats.add(new GcStat(gc.getName(), count, avg, freq));
            }
        }

        return JVMMetrics.builder()
                .maxMemory(rt.maxMemory())
                .totalMemory(rt.totalMemory())
                .freeMemory(rt.freeMemory())
                .usedMemory(rt.totalMemory() - rt.freeMemory())
                .heapMemoryUsed(memBean.getHeapMemoryUsage().getUsed())
                .heapMemoryMax(memBean.getHeapMemoryUsage().getMax())
                .nonHeapMemoryUsed(memBean.getNonHeapMemoryUsage().getUsed())
                .threadCount(threadBean.getThreadCount())
                .peakThreadCount(threadBean.getPeakThreadCount())
                .totalStartedThreads(threadBean.getTotalStartedThreadCount())
                .gcCount(now[1])
                .gcTime(now[0])
                .recentGc(recentTime, recentCount, window)
                .gcOverhead(overhead)
                .gcStats(stats)
                .uptime(uptime)
                .availableProcessors(rt.availableProcessors())
                .build();
    }

    /**
     * Reads only cheap values and never sleeps; other builder fields are left at their defaults.
     */
    public JVMMetrics quickJVMMetrics() {
        Runtime rt = Runtime.getRuntime();
        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
        return JVMMetrics.builder()
                .maxMemory(rt.maxMemory())
                .heapMemoryUsed(memBean.getHeapMemoryUsage().getUsed())
                .heapMemoryMax(memBean.getHeapMemoryUsage().getMax())
                .threadCount(ManagementFactory.getThreadMXBean().getThreadCount())
                .uptime(ManagementFactory.getRuntimeMXBean().getUptime())
                .build();
    }

    /**
     * The > 0 checks skip the -1 that JMX beans report for undefined values; the third element
     * timestamps the totals.
     */
    private long[] gcTotals(List<GarbageCollectorMXBean> beans) {
        long time = 0;
        long count = 0;
        for (GarbageCollectorMXBean gc : beans) {
            if (gc.getCollectionTime() > 0) {
                time += gc.getCollectionTime();
            }
            if (gc.getCollectionCount() > 0) {
                count += gc.getCollectionCount();
            }
        }
        return new long[]{time, count, System.currentTimeMillis()};
    }

    private long[] mark(long[] totals) {
        return new long[]{totals[0], totals[1], totals[2]};
    }

    /**
     * Averages only positive per-core frequencies, tolerates a null array and returns 0 when none
     * are known.
     */
    private long averageFrequency(CentralProcessor cpu) {
        long[] freqs = cpu.getCurrentFreq();
        long sum = 0;
        int count = 0;
        if (freqs != null) {
            for (long f : freqs) {
                if (f > 0) {
                    sum += f;
                    count++;
                }
            }
        }
        return count > 0 ? sum / count : 0;
    }

    /**
     * -1 is the unknown sentinel; values above 20 are capped at 20.
     */
    private double clampTps(double tps) {
        if (Double.isNaN(tps) || tps < 0) {
            return -1;
        }
        return Math.min(tps, 20);
    }

    /**
     * Returns "Paper" when Bukkit exposes a getTPS method, otherwise "Spigot".
     */
    private String tpsSource() {
        try {
            Bukkit.class.getMethod("getTPS");
            return "Paper";
        } catch (NoSuchMethodException e) {
            return "Spigot";
        }
    }

    /**
     * Reflection lets this run on servers without Bukkit.getTPS; the fallback reads a recentTps
     * field from the object the server's getServer method returns. Returns null when both paths
     * fail.
     */
    private double[] tpsArray() {
        try {
            return (double[]) Bukkit.class.getMethod("getTPS").invoke(null);
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Fall back to the internal server's recentTps field
            try {
                Object server = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
                return (double[]) server.getClass().getField("recentTps").get(server);
            } catch (ReflectiveOperationException | ClassCastException ex) {
                return null;
            }
        }
    }

    /**
     * Reflective; returns 0 when getAverageTickTime is absent, and that 0 is reported unless Spark
     * has MSPT.
     */
    private double currentMspt() {
        try {
            double mspt = (Double) Bukkit.class.getMethod("getAverageTickTime").invoke(null);
            return Math.max(0, mspt);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return 0;
        }
    }

    /**
     * Restores the interrupt flag; the sleep simply ends early, and callers then measure a shorter
     * window.
     */
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
