/*
 * Stand-in for the spark API (stubs/): a summary of values measured over a chosen window.
 */
package me.lucko.spark.api.statistic.types;

import me.lucko.spark.api.statistic.StatisticWindow;

public interface GenericStatistic<T, W extends StatisticWindow> {
    T poll(W window);
}
