/*
 * Stand-in for the spark API (stubs/): averages of a set of values.
 */
package me.lucko.spark.api.statistic.misc;

public interface DoubleAverageInfo {
    double mean();
    double median();
    double percentile95th();
    double max();
}
