/*
 * Stand-in for the spark API (stubs/): the time windows a statistic is polled over.
 */
package me.lucko.spark.api.statistic;

import java.time.Duration;

public interface StatisticWindow {
    Duration length();

    enum TicksPerSecond implements StatisticWindow {
        SECONDS_5(5), SECONDS_10(10), MINUTES_1(60), MINUTES_5(300), MINUTES_15(900);

        private final Duration length;

        TicksPerSecond(long seconds) { this.length = Duration.ofSeconds(seconds); }

        @Override public Duration length() { return length; }
    }

    enum MillisPerTick implements StatisticWindow {
        SECONDS_10(10), MINUTES_1(60);

        private final Duration length;

        MillisPerTick(long seconds) { this.length = Duration.ofSeconds(seconds); }

        @Override public Duration length() { return length; }
    }

    /**
     * This stub has no 15-minute window, which spark's CpuUsage offers alongside 10 seconds and 1
     * minute.
     */
    enum CpuUsage implements StatisticWindow {
        SECONDS_10(10), MINUTES_1(60);

        private final Duration length;

        CpuUsage(long seconds) { this.length = Duration.ofSeconds(seconds); }

        @Override public Duration length() { return length; }
    }
}
