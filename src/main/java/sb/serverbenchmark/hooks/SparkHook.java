/*
 * Reads live server statistics from spark when it is installed and packs them into a SparkStats
 * snapshot: TPS over five windows, tick durations, process and system CPU, and per-collector GC
 * figures. The API is looked up again on every collect call, so spark loading or unloading later
 * is picked up. Collect returns null whenever spark cannot be found.
 */
package sb.serverbenchmark.hooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.lucko.spark.api.Spark;
import me.lucko.spark.api.SparkProvider;
import me.lucko.spark.api.gc.GarbageCollector;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

import sb.serverbenchmark.models.GcStat;
import sb.serverbenchmark.models.SparkStats;

/**
 * Soft dependency on spark
 *
 * Resolves the spark API through Bukkit's ServicesManager, falling back to
 * SparkProvider; returns null when spark is not available.
 */
public class SparkHook {

    public SparkStats collect() {
        Spark spark = resolve();
        if (spark == null) return null;

        SparkStats.Builder b = SparkStats.builder();

        DoubleStatistic<StatisticWindow.TicksPerSecond> tps = spark.tps();
        if (tps != null) {
            b.tps(
                tps.poll(StatisticWindow.TicksPerSecond.SECONDS_5),
                tps.poll(StatisticWindow.TicksPerSecond.SECONDS_10),
                tps.poll(StatisticWindow.TicksPerSecond.MINUTES_1),
                tps.poll(StatisticWindow.TicksPerSecond.MINUTES_5),
                tps.poll(StatisticWindow.TicksPerSecond.MINUTES_15)
            );
        }

        GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt = spark.mspt();
        if (mspt != null) {
            // The 10-second window supplies the mean, median, 95th percentile and max. If that
            // window is missing, no tick timings are recorded at all, and a missing one-minute
            // window is recorded as -1.
            DoubleAverageInfo now = mspt.poll(StatisticWindow.MillisPerTick.SECONDS_10);
            DoubleAverageInfo minute = mspt.poll(StatisticWindow.MillisPerTick.MINUTES_1);
            if (now != null) {
                b.mspt(now.mean(), now.median(), now.percentile95th(), now.max(),
                    minute != null ? minute.mean() : -1);
            }
        }

        DoubleStatistic<StatisticWindow.CpuUsage> proc = spark.cpuProcess();
        DoubleStatistic<StatisticWindow.CpuUsage> sys = spark.cpuSystem();
        b.cpu(
            pct(proc.poll(StatisticWindow.CpuUsage.SECONDS_10)),
            pct(proc.poll(StatisticWindow.CpuUsage.MINUTES_1)),
            pct(sys.poll(StatisticWindow.CpuUsage.SECONDS_10)),
            pct(sys.poll(StatisticWindow.CpuUsage.MINUTES_1))
        );

        List<GcStat> gc = new ArrayList<>();
        // Map keys are ignored; each GcStat takes its name from the collector itself.
        for (Map.Entry<String, GarbageCollector> e : spark.gc().entrySet()) {
            GarbageCollector g = e.getValue();
            gc.add(new GcStat(g.name(), g.totalCollections(), g.avgTime(), g.avgFrequency()));
        }
        b.gc(gc);

        return b.build();
    }

    private Spark resolve() {
        try {
            RegisteredServiceProvider<Spark> reg =
                Bukkit.getServicesManager().getRegistration(Spark.class);
            // A ServicesManager registration is preferred. Otherwise SparkProvider.get throws
            // IllegalStateException when spark has not loaded, and NoClassDefFoundError arises
            // when its classes are absent; both are mapped to null.
            if (reg != null) return reg.getProvider();
            return SparkProvider.get();
        } catch (IllegalStateException | NoClassDefFoundError e) {
            return null;
        }
    }

    /**
     * Converts a 0 to 1 fraction to a percentage capped at 100, e.g. 0.253 gives 25.3 and 1.2
     * gives 100; NaN or negative input gives -1 as a missing marker.
     */
    private double pct(double fraction) {
        if (Double.isNaN(fraction) || fraction < 0) return -1;
        return Math.min(100.0, fraction * 100.0);
    }
}
