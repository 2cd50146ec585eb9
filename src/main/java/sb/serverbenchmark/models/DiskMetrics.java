/*
 * Immutable record of one disk's identity, capacity, cumulative byte counters, transfer rates,
 * utilization and queue length, created only through the nested Builder since the constructor is
 * private. The class computes nothing itself: rates and utilization are stored exactly as the
 * caller supplies them, and any field left unset reads as zero, or null for name and model.
 */
package sb.serverbenchmark.models;

public class DiskMetrics {
    private final String name;
    private final String model;
    private final long size;
    private final long readBytes;
    private final long writeBytes;
    private final double readRate;
    private final double writeRate;
    private final double utilization;
    private final long queueLength;

    /**
     * Copies the builder's current values, so later setter calls on the same Builder leave this
     * instance unchanged.
     */
    private DiskMetrics(Builder builder) {
        this.name = builder.name;
        this.model = builder.model;
        this.size = builder.size;
        this.readBytes = builder.readBytes;
        this.writeBytes = builder.writeBytes;
        this.readRate = builder.readRate;
        this.writeRate = builder.writeRate;
        this.utilization = builder.utilization;
        this.queueLength = builder.queueLength;
    }

    public String getName() { return name; }
    public String getModel() { return model; }
    public long getSize() { return size; }
    public long getReadBytes() { return readBytes; }
    public long getWriteBytes() { return writeBytes; }
    public double getReadRate() { return readRate; }
    public double getWriteRate() { return writeRate; }
    public double getUtilization() { return utilization; }
    public long getQueueLength() { return queueLength; }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter returns the builder for chaining; call order does not matter and the last value
     * set for a field wins.
     */
    public static class Builder {
        private String name;
        private String model;
        private long size;
        private long readBytes;
        private long writeBytes;
        private double readRate;
        private double writeRate;
        private double utilization;
        private long queueLength;

        public Builder name(String name) { this.name = name; return this; }
        public Builder model(String model) { this.model = model; return this; }
        public Builder size(long size) { this.size = size; return this; }
        public Builder readBytes(long readBytes) { this.readBytes = readBytes; return this; }
        public Builder writeBytes(long writeBytes) { this.writeBytes = writeBytes; return this; }
        public Builder readRate(double readRate) { this.readRate = readRate; return this; }
        public Builder writeRate(double writeRate) { this.writeRate = writeRate; return this; }
        public Builder utilization(double utilization) { this.utilization = utilization; return this; }
        public Builder queueLength(long queueLength) { this.queueLength = queueLength; return this; }
        /**
         * Every call builds a fresh instance, so one Builder can produce several snapshots that
         * differ only in what was changed between calls.
         */
        public DiskMetrics build() { return new DiskMetrics(this); }
    }
}
