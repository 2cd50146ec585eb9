/*
 * Stand-in for the spark API (stubs/): holds the Spark that the loaded spark plug-in registers.
 */
package me.lucko.spark.api;

public final class SparkProvider {

    private static volatile Spark instance;

    private SparkProvider() {
    }

    /** @throws IllegalStateException while no spark is registered */
    public static Spark get() {
        Spark spark = instance;
        if (spark == null) {
            throw new IllegalStateException("spark is not loaded");
        }
        return spark;
    }

    public static void register(Spark spark) { instance = spark; }
    public static void unregister() { instance = null; }
}
