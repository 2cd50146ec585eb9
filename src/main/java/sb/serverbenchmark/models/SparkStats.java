/*
 * Immutable snapshot of figures reported by spark: tick rate over five windows, tick-duration
 * statistics, process and system CPU load over two windows each, and a list of GC statistics.
 * Every number on the Builder starts at -1, meaning "not reported", and the grouped setters tps,
 * mspt and cpu fill a whole group in one call. hasTps and hasMspt each test one field of their
 * group for a non-negative value, so a consumer checks them before reading that group. A null GC
 * list becomes an empty list.
 */
package sb.serverbenchmark.models;

import java.util.Collections;
import java.util.List;

/**
 * Snapshot of spark-reported metrics (TPS, MSPT, CPU, GC)
 */
public class SparkStats {
    private final double tps5s;
    private final double tps10s;
    private final double tps1m;
    private final double tps5m;
    private final double tps15m;

    private final double msptMean;
    private final double msptMedian;
    private final double msptP95;
    private final double msptMax;
    private final double mspt1m;

    private final double cpuProcess10s;
    private final double cpuProcess1m;
    private final double cpuSystem10s;
    private final double cpuSystem1m;

    private final List<GcStat> gc;

    private SparkStats(Builder b) {
        this.tps5s = b.tps5s;
        this.tps10s = b.tps10s;
        this.tps1m = b.tps1m;
        this.tps5m = b.tps5m;
        this.tps15m = b.tps15m;

        this.msptMean = b.msptMean;
        this.msptMedian = b.msptMedian;
        this.msptP95 = b.msptP95;
        this.msptMax = b.msptMax;
        this.mspt1m = b.mspt1m;

        this.cpuProcess10s = b.cpuProcess10s;
        this.cpuProcess1m = b.cpuProcess1m;
        this.cpuSystem10s = b.cpuSystem10s;
        this.cpuSystem1m = b.cpuSystem1m;

        // Same fallback as ServerMetrics: null becomes an immutable empty list, and a non-null
        // list is stored by reference.
        this.gc = b.gc == null ? Collections.emptyList() : b.gc;
    }

    /**
     * Only the 10-second value decides this. For example, tps(19.8, 19.9, 20, 20, 20) makes it
     * true, while a negative second argument makes it false even if the other windows hold real
     * values.
     */
    public boolean hasTps() { return tps10s >= 0; }
    /**
     * Only the mean decides this. Because mspt(...) sets all five fields at once, a true result
     * means that call was made with a non-negative mean.
     */
    public boolean hasMspt() { return msptMean >= 0; }

    public double getTps5s() { return tps5s; }
    public double getTps10s() { return tps10s; }
    public double getTps1m() { return tps1m; }
    public double getTps5m() { return tps5m; }
    public double getTps15m() { return tps15m; }

    public double getMsptMean() { return msptMean; }
    public double getMsptMedian() { return msptMedian; }
    public double getMsptP95() { return msptP95; }
    public double getMsptMax() { return msptMax; }
    public double getMspt1m() { return mspt1m; }

    public double getCpuProcess10s() { return cpuProcess10s; }
    public double getCpuProcess1m() { return cpuProcess1m; }
    public double getCpuSystem10s() { return cpuSystem10s; }
    public double getCpuSystem1m() { return cpuSystem1m; }

    public List<GcStat> getGc() { return gc; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        /**
         * -1 is the "not reported" sentinel for every numeric field, including the CPU fields that
         * have no has-check of their own, so consumers must test for a negative value themselves.
         */
        private double tps5s = -1;
        private double tps10s = -1;
        private double tps1m = -1;
        private double tps5m = -1;
        private double tps15m = -1;

        private double msptMean = -1;
        private double msptMedian = -1;
        private double msptP95 = -1;
        private double msptMax = -1;
        private double mspt1m = -1;

        private double cpuProcess10s = -1;
        private double cpuProcess1m = -1;
        private double cpuSystem10s = -1;
        private double cpuSystem1m = -1;

        private List<GcStat> gc;

        /**
         * The order is 5 seconds, 10 seconds, 1 minute, 5 minutes, 15 minutes. All five are plain
         * doubles, so a swapped pair compiles without complaint.
         */
        public Builder tps(double s5, double s10, double m1, double m5, double m15) {
            this.tps5s = s5;
            this.tps10s = s10;
            this.tps1m = m1;
            this.tps5m = m5;
            this.tps15m = m15;
            return this;
        }

        /**
         * The order is mean, median, 95th percentile, max, then the 1-minute figure.
         */
        public Builder mspt(double mean, double median, double p95, double max, double m1) {
            this.msptMean = mean;
            this.msptMedian = median;
            this.msptP95 = p95;
            this.msptMax = max;
            this.mspt1m = m1;
            return this;
        }

        /**
         * Process load comes before system load, and the 10-second window before the 1-minute
         * window in each pair.
         */
        public Builder cpu(double proc10s, double proc1m, double sys10s, double sys1m) {
            this.cpuProcess10s = proc10s;
            this.cpuProcess1m = proc1m;
            this.cpuSystem10s = sys10s;
            this.cpuSystem1m = sys1m;
            return this;
        }

        public Builder gc(List<GcStat> gc) { this.gc = gc; return this; }

        public SparkStats build() { return new SparkStats(this); }
    }
}
