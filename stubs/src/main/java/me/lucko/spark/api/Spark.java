/*
 * Stand-in for the spark API (stubs/), not the real one: what ServerBenchmark's SparkHook calls.
 * The stand-in spark plug-in in stubs.spark implements it.
 */
package me.lucko.spark.api;

import java.util.Map;

import me.lucko.spark.api.gc.GarbageCollector;
import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

public interface Spark {
    DoubleStatistic<StatisticWindow.TicksPerSecond> tps();
    /** Tick durations in ms. */
    GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt();
    /** The process's CPU use, a fraction from 0 to 1. */
    DoubleStatistic<StatisticWindow.CpuUsage> cpuProcess();
    /** The whole machine's CPU use, a fraction from 0 to 1. */
    DoubleStatistic<StatisticWindow.CpuUsage> cpuSystem();
    /** Collectors by name. */
    Map<String, GarbageCollector> gc();
}
