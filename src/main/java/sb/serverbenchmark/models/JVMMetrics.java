/*
 * Immutable snapshot of JVM memory, thread, uptime and garbage collection figures, created only
 * through the nested Builder because the constructor is private. Lifetime totals such as gcCount
 * and gcTime sit beside recent figures covering a window of windowMs. The gcOverhead value is
 * stored as supplied rather than derived from either. Unset numbers read as zero, and a missing
 * per-collector list is replaced by an empty one.
 */
package sb.serverbenchmark.models;

import java.util.Collections;
import java.util.List;

public class JVMMetrics {
    private final long maxMemory;
    private final long totalMemory;
    private final long freeMemory;
    /**
     * Supplied, not computed from totalMemory minus freeMemory, so the three can disagree if the
     * caller fills them from different readings.
     */
    private final long usedMemory;
    private final long heapMemoryUsed;
    private final long heapMemoryMax;
    private final long nonHeapMemoryUsed;
    private final int threadCount;
    private final int peakThreadCount;
    private final long totalStartedThreads;
    private final long gcCount;
    private final long gcTime;
    private final long uptime;
    private final int availableProcessors;

    // GC deltas over a measurement window
    private final long recentGcTime;
    private final long recentGcCount;
    /**
     * Set only together with the recent GC time and count through recentGc, so the window matches
     * the deltas filled in alongside it.
     */
    private final long windowMs;
    /**
     * Nothing here checks this against recentGcTime and windowMs; keeping them consistent rests on
     * the caller.
     */
    private final double gcOverhead;
    /**
     * Never null after construction, so readers can iterate it without a check.
     */
    private final List<GcStat> gcStats;

    private JVMMetrics(Builder builder) {
        this.maxMemory = builder.maxMemory;
        this.totalMemory = builder.totalMemory;
        this.freeMemory = builder.freeMemory;
        this.usedMemory = builder.usedMemory;
        this.heapMemoryUsed = builder.heapMemoryUsed;
        this.heapMemoryMax = builder.heapMemoryMax;
        this.nonHeapMemoryUsed = builder.nonHeapMemoryUsed;
        this.threadCount = builder.threadCount;
        this.peakThreadCount = builder.peakThreadCount;
        this.totalStartedThreads = builder.totalStartedThreads;
        this.gcCount = builder.gcCount;
        this.gcTime = builder.gcTime;
        this.uptime = builder.uptime;
        this.availableProcessors = builder.availableProcessors;
        this.recentGcTime = builder.recentGcTime;
        this.recentGcCount = builder.recentGcCount;
        this.windowMs = builder.windowMs;
        this.gcOverhead = builder.gcOverhead;
        // A null list becomes Collections.emptyList(), which is immutable. A non-null list is kept
        // as the same reference, so later changes the caller makes to it appear through
        // getGcStats().
        this.gcStats = builder.gcStats == null ? Collections.emptyList() : builder.gcStats;
    }

    public long getMaxMemory() { return maxMemory; }
    public long getTotalMemory() { return totalMemory; }
    public long getFreeMemory() { return freeMemory; }
    public long getUsedMemory() { return usedMemory; }
    public long getHeapMemoryUsed() { return heapMemoryUsed; }
    public long getHeapMemoryMax() { return heapMemoryMax; }
    public long getNonHeapMemoryUsed() { return nonHeapMemoryUsed; }
    public int getThreadCount() { return threadCount; }
    public int getPeakThreadCount() { return peakThreadCount; }
    public long getTotalStartedThreads() { return totalStartedThreads; }
    public long getGcCount() { return gcCount; }
    public long getGcTime() { return gcTime; }
    public long getUptime() { return uptime; }
    public int getAvailableProcessors() { return availableProcessors; }
    public long getRecentGcTime() { return recentGcTime; }
    public long getRecentGcCount() { return recentGcCount; }
    public long getWindowMs() { return windowMs; }
    public double getGcOverhead() { return gcOverhead; }
    public List<GcStat> getGcStats() { return gcStats; }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable builder whose setters each return this for chaining; setting a field again
     * overwrites the earlier value.
     */
    public static class Builder {
        private long maxMemory;
        private long totalMemory;
        private long freeMemory;
        private long usedMemory;
        private long heapMemoryUsed;
        private long heapMemoryMax;
        private long nonHeapMemoryUsed;
        private int threadCount;
        private int peakThreadCount;
        private long totalStartedThreads;
        private long gcCount;
        private long gcTime;
        private long uptime;
        private int availableProcessors;
        private long recentGcTime;
        private long recentGcCount;
        private long windowMs;
        private double gcOverhead;
        private List<GcStat> gcStats;

        public Builder maxMemory(long maxMemory) { this.maxMemory = maxMemory; return this; }
        public Builder totalMemory(long totalMemory) { this.totalMemory = totalMemory; return this; }
        public Builder freeMemory(long freeMemory) { this.freeMemory = freeMemory; return this; }
        public Builder usedMemory(long usedMemory) { this.usedMemory = usedMemory; return this; }
        public Builder heapMemoryUsed(long heapMemoryUsed) { this.heapMemoryUsed = heapMemoryUsed; return this; }
        public Builder heapMemoryMax(long heapMemoryMax) { this.heapMemoryMax = heapMemoryMax; return this; }
        public Builder nonHeapMemoryUsed(long nonHeapMemoryUsed) { this.nonHeapMemoryUsed = nonHeapMemoryUsed; return this; }
        public Builder threadCount(int threadCount) { this.threadCount = threadCount; return this; }
        public Builder peakThreadCount(int peakThreadCount) { this.peakThreadCount = peakThreadCount; return this; }
        public Builder totalStartedThreads(long totalStartedThreads) { this.totalStartedThreads = totalStartedThreads; return this; }
        public Builder gcCount(long gcCount) { this.gcCount = gcCount; return this; }
        public Builder gcTime(long gcTime) { this.gcTime = gcTime; return this; }
        public Builder uptime(long uptime) { this.uptime = uptime; return this; }
        public Builder availableProcessors(int availableProcessors) { this.availableProcessors = availableProcessors; return this; }
        /**
         * Sets the recent GC time, count and window in one call; calling it again replaces all
         * three.
         */
        public Builder recentGc(long time, long count, long windowMs) {
            this.recentGcTime = time;
            this.recentGcCount = count;
            this.windowMs = windowMs;
            return this;
        }
        public Builder gcOverhead(double gcOverhead) { this.gcOverhead = gcOverhead; return this; }
        /**
         * Passing null, or never calling this, leaves the field null for the constructor to
         * replace with an empty list.
         */
        public Builder gcStats(List<GcStat> gcStats) { this.gcStats = gcStats; return this; }
        /**
         * Each call creates a new instance from the builder's current state.
         */
        public JVMMetrics build() { return new JVMMetrics(this); }
    }
}
