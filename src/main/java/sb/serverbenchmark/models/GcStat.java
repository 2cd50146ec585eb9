/*
 * Per-collector GC summary with a derived overhead percentage.
 */
package sb.serverbenchmark.models;

public class GcStat {
    private final String name;
    private final long collections;
    private final double avgTimeMs;
    private final long avgFrequencyMs;

    public GcStat(String name, long collections, double avgTimeMs, long avgFrequencyMs) {
        this.name = name;
        this.collections = collections;
        this.avgTimeMs = avgTimeMs;
        this.avgFrequencyMs = avgFrequencyMs;
    }

    public String getName() { return name; }
    public long getCollections() { return collections; }
    public double getAvgTimeMs() { return avgTimeMs; }
    public long getAvgFrequencyMs() { return avgFrequencyMs; }

    /**
     * Pause time as a share of the interval: 5 over 200 gives 2.5; 300 over 200 would give 150 and
     * is capped at 100; an interval of zero or less returns 0 instead of dividing.
     */
    public double getOverheadPercent() {
        return avgFrequencyMs <= 0 ? 0D : Math.min(100D, avgTimeMs * 100D / avgFrequencyMs);
    }
}
