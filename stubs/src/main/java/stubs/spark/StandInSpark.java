/*
 * Stand-in for spark's measurements (stubs/), not the real spark. Ticks per second and tick
 * durations come from the stand-in server's own tick measurements over each window. Process and
 * system CPU are fractions from 0 to 1, sampled every second from the JVM's OperatingSystemMXBean
 * and averaged over the window. Each collector's count, mean ms per collection and mean ms between
 * collections come from the GarbageCollectorMXBeans.
 */
package stubs.spark;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.ToDoubleFunction;

import com.sun.management.OperatingSystemMXBean;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.gc.GarbageCollector;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

import stubs.server.StandInScheduler;

/**
 * Answers spark's statistic calls from the server's scheduler tick data, from CPU load that a
 * daemon thread samples from the OperatingSystemMXBean each second into a queue trimmed to the
 * last minute, and from GarbageCollectorMXBean figures read on each gc call. CPU statistics
 * average only the samples inside the requested window, so any window longer than a minute still
 * sees only the last minute. close must run to stop the sampler thread.
 */
public class StandInSpark implements Spark {

    private static final long CPU_HISTORY_NANOS = TimeUnit.MINUTES.toNanos(1);

    private final StandInScheduler ticks;
    private final OperatingSystemMXBean os =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    private final Queue<CpuSample> cpu = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService sampler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "spark-cpu-sampler");
        t.setDaemon(true);
        return t;
    });

    StandInSpark(StandInScheduler ticks) {
        this.ticks = ticks;
        sampler.scheduleAtFixedRate(this::sampleCpu, 0, 1, TimeUnit.SECONDS);
    }

    void close() {
        sampler.shutdownNow();
    }

    private void sampleCpu() {
        long now = System.nanoTime();
        cpu.add(new CpuSample(now, os.getProcessCpuLoad(), os.getCpuLoad()));
        cpu.removeIf(s -> s.time < now - CPU_HISTORY_NANOS);
    }

    /** Mean of the window's samples that the platform could give, or -1 when there are none. */
    private double averageCpu(StatisticWindow window, ToDoubleFunction<CpuSample> value) {
        long from = System.nanoTime() - window.length().toNanos();
        return cpu.stream().filter(s -> s.time >= from).mapToDouble(value).filter(v -> v >= 0)
                .average().orElse(-1);
    }

    @Override
    public DoubleStatistic<StatisticWindow.TicksPerSecond> tps() {
        return window -> ticks.ticksPerSecond(window.length().toMillis());
    }

    @Override
    public GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt() {
        return window -> averages(ticks.tickTimes(window.length().toMillis()));
    }

    @Override
    public DoubleStatistic<StatisticWindow.CpuUsage> cpuProcess() {
        return window -> averageCpu(window, CpuSample::process);
    }

    @Override
    public DoubleStatistic<StatisticWindow.CpuUsage> cpuSystem() {
        return window -> averageCpu(window, CpuSample::system);
    }

    @Override
    public Map<String, GarbageCollector> gc() {
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
        Map<String, GarbageCollector> collectors = new LinkedHashMap<>();
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            long count = Math.max(0, bean.getCollectionCount());
            long time = Math.max(0, bean.getCollectionTime());
            collectors.put(bean.getName(), new Collector(bean.getName(), count,
                    count > 0 ? (double) time / count : 0, count > 0 ? uptime / count : 0));
        }
        return collectors;
    }

    /** Mean, median, 95th percentile (nearest rank) and max; all 0 without values. */
    private static Averages averages(double[] values) {
        if (values.length == 0) {
            return new Averages(0, 0, 0, 0);
        }
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        int n = sorted.length;
        double median = n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2;
        return new Averages(Arrays.stream(sorted).average().orElse(0), median,
                sorted[(int) Math.ceil(0.95 * n) - 1], sorted[n - 1]);
    }

    private record CpuSample(long time, double process, double system) { }

    private record Averages(double mean, double median, double percentile95th, double max)
            implements DoubleAverageInfo { }

    private record Collector(String name, long totalCollections, double avgTime, long avgFrequency)
            implements GarbageCollector { }
}
