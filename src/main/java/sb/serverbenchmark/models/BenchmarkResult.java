/*
 * Bundles the outcome of one benchmark run (system metrics, a scored profile, a duration and
 * optional spark statistics) into one immutable object.
 */
package sb.serverbenchmark.models;

public class BenchmarkResult {
    private final SystemMetrics metrics;
    private final PerformanceProfile profile;
    private final long duration;
    private final long timestamp;
    private final SparkStats spark;

    public BenchmarkResult(SystemMetrics metrics, PerformanceProfile profile, long duration, SparkStats spark) {
        this.metrics = metrics;
        this.profile = profile;
        this.duration = duration;
        // The timestamp comes from the wall clock when the object is constructed, in epoch
        // milliseconds, not from the caller.
        this.timestamp = System.currentTimeMillis();
        this.spark = spark;
    }

    public SystemMetrics getMetrics() { return metrics; }
    public PerformanceProfile getProfile() { return profile; }
    public long getDuration() { return duration; }
    public long getTimestamp() { return timestamp; }
    public SparkStats getSpark() { return spark; }
    /**
     * Spark data is optional: when this returns false, getSpark() returns null.
     */
    public boolean hasSpark() { return spark != null; }
}
