/*
 * Stand-in for the spark API (stubs/): a number measured over a chosen window.
 */
package me.lucko.spark.api.statistic.types;

import me.lucko.spark.api.statistic.StatisticWindow;

public interface DoubleStatistic<W extends StatisticWindow> {
    double poll(W window);
}
