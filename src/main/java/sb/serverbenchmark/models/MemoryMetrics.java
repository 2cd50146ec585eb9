/*
 * Immutable snapshot of physical, virtual and swap memory sizes and usage together with the page
 * size, created only through the nested Builder because the constructor is private. Nothing is
 * derived inside the class: each value is copied from the builder at build(), and unset fields
 * read as zero.
 */
package sb.serverbenchmark.models;

public class MemoryMetrics {
    private final long totalMemory;
    private final long availableMemory;
    private final long usedMemory;
    /**
     * Supplied by the caller rather than computed from usedMemory and totalMemory, so it stays
     * whatever was set even if those two disagree with it; with nothing set it is 0.
     */
    private final double usagePercentage;
    private final long virtualMemoryTotal;
    private final long virtualMemoryUsed;
    private final long swapTotal;
    private final long swapUsed;
    /**
     * Reads 0 when never set, like every other field here.
     */
    private final long pageSize;

    /**
     * Copies the builder's primitives, so an instance does not change when the same Builder is
     * modified and built again.
     */
    private MemoryMetrics(Builder builder) {
        this.totalMemory = builder.totalMemory;
        this.availableMemory = builder.availableMemory;
        this.usedMemory = builder.usedMemory;
        this.usagePercentage = builder.usagePercentage;
        this.virtualMemoryTotal = builder.virtualMemoryTotal;
        this.virtualMemoryUsed = builder.virtualMemoryUsed;
        this.swapTotal = builder.swapTotal;
        this.swapUsed = builder.swapUsed;
        this.pageSize = builder.pageSize;
    }

    public long getTotalMemory() { return totalMemory; }
    public long getAvailableMemory() { return availableMemory; }
    public long getUsedMemory() { return usedMemory; }
    public double getUsagePercentage() { return usagePercentage; }
    public long getVirtualMemoryTotal() { return virtualMemoryTotal; }
    public long getVirtualMemoryUsed() { return virtualMemoryUsed; }
    public long getSwapTotal() { return swapTotal; }
    public long getSwapUsed() { return swapUsed; }
    public long getPageSize() { return pageSize; }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters return this for chaining, run in any order and keep the last value given for a
     * field.
     */
    public static class Builder {
        private long totalMemory;
        private long availableMemory;
        private long usedMemory;
        private double usagePercentage;
        private long virtualMemoryTotal;
        private long virtualMemoryUsed;
        private long swapTotal;
        private long swapUsed;
        private long pageSize;

        public Builder totalMemory(long totalMemory) { this.totalMemory = totalMemory; return this; }
        public Builder availableMemory(long availableMemory) { this.availableMemory = availableMemory; return this; }
        public Builder usedMemory(long usedMemory) { this.usedMemory = usedMemory; return this; }
        public Builder usagePercentage(double usagePercentage) { this.usagePercentage = usagePercentage; return this; }
        public Builder virtualMemoryTotal(long virtualMemoryTotal) { this.virtualMemoryTotal = virtualMemoryTotal; return this; }
        public Builder virtualMemoryUsed(long virtualMemoryUsed) { this.virtualMemoryUsed = virtualMemoryUsed; return this; }
        public Builder swapTotal(long swapTotal) { this.swapTotal = swapTotal; return this; }
        public Builder swapUsed(long swapUsed) { this.swapUsed = swapUsed; return this; }
        public Builder pageSize(long pageSize) { this.pageSize = pageSize; return this; }
        /**
         * Each call returns a new, independent instance.
         */
        public MemoryMetrics build() { return new MemoryMetrics(this); }
    }
}
