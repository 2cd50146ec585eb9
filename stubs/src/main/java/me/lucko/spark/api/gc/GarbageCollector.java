/*
 * Stand-in for the spark API (stubs/): one garbage collector's figures.
 */
package me.lucko.spark.api.gc;

public interface GarbageCollector {
    String name();
    long totalCollections();
    /** Mean ms per collection. */
    double avgTime();
    /** Mean ms between collections. */
    long avgFrequency();
}
