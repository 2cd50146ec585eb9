/*
 * Immutable snapshot of processor identity, core counts, load figures, frequencies and interrupt
 * counters, built only through the nested Builder because the constructor is private. Callers get
 * a Builder from builder(), chain setters in any order and call build(), which copies every
 * builder field into the final fields. Any value not set keeps the Java default of zero or null,
 * except processLoad.
 */
package sb.serverbenchmark.models;

public class CPUMetrics {
    private final String processorName;
    private final int physicalCores;
    private final int logicalCores;
    private final double currentLoad;
    private final double loadAverage1Min;
    private final double loadAverage5Min;
    private final double loadAverage15Min;
    private final long currentFrequency;
    private final long maxFrequency;
    private final long contextSwitches;
    private final long interrupts;
    private final double processLoad;

    /**
     * Copies the builder's values as they are at this moment, so a Builder changed after build()
     * leaves instances already built untouched.
     */
    private CPUMetrics(Builder builder) {
        this.processorName = builder.processorName;
        this.physicalCores = builder.physicalCores;
        this.logicalCores = builder.logicalCores;
        this.currentLoad = builder.currentLoad;
        this.loadAverage1Min = builder.loadAverage1Min;
        this.loadAverage5Min = builder.loadAverage5Min;
        this.loadAverage15Min = builder.loadAverage15Min;
        this.currentFrequency = builder.currentFrequency;
        this.maxFrequency = builder.maxFrequency;
        this.contextSwitches = builder.contextSwitches;
        this.interrupts = builder.interrupts;
        this.processLoad = builder.processLoad;
    }

    /**
     * Null if the builder never received a name, since that field has no default.
     */
    public String getProcessorName() { return processorName; }
    public int getPhysicalCores() { return physicalCores; }
    public int getLogicalCores() { return logicalCores; }
    public double getCurrentLoad() { return currentLoad; }
    public double getLoadAverage1Min() { return loadAverage1Min; }
    public double getLoadAverage5Min() { return loadAverage5Min; }
    public double getLoadAverage15Min() { return loadAverage15Min; }
    public long getCurrentFrequency() { return currentFrequency; }
    public long getMaxFrequency() { return maxFrequency; }
    public long getContextSwitches() { return contextSwitches; }
    public long getInterrupts() { return interrupts; }
    public double getProcessLoad() { return processLoad; }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable builder; each setter returns this for chaining, and setting a field twice keeps the
     * last value.
     */
    public static class Builder {
        private String processorName;
        private int physicalCores;
        private int logicalCores;
        private double currentLoad;
        private double loadAverage1Min;
        private double loadAverage5Min;
        private double loadAverage15Min;
        private long currentFrequency;
        private long maxFrequency;
        private long contextSwitches;
        private long interrupts;
        /**
         * Starts at -1 rather than 0, so a built CPUMetrics whose process load was never supplied
         * reports -1, which readers can tell apart from a real reading of zero load.
         */
        private double processLoad = -1;

        public Builder processorName(String processorName) { this.processorName = processorName; return this; }
        public Builder physicalCores(int physicalCores) { this.physicalCores = physicalCores; return this; }
        public Builder logicalCores(int logicalCores) { this.logicalCores = logicalCores; return this; }
        public Builder currentLoad(double currentLoad) { this.currentLoad = currentLoad; return this; }
        public Builder loadAverage1Min(double loadAverage1Min) { this.loadAverage1Min = loadAverage1Min; return this; }
        public Builder loadAverage5Min(double loadAverage5Min) { this.loadAverage5Min = loadAverage5Min; return this; }
        public Builder loadAverage15Min(double loadAverage15Min) { this.loadAverage15Min = loadAverage15Min; return this; }
        public Builder currentFrequency(long currentFrequency) { this.currentFrequency = currentFrequency; return this; }
        public Builder maxFrequency(long maxFrequency) { this.maxFrequency = maxFrequency; return this; }
        public Builder contextSwitches(long contextSwitches) { this.contextSwitches = contextSwitches; return this; }
        public Builder interrupts(long interrupts) { this.interrupts = interrupts; return this; }
        public Builder processLoad(double processLoad) { this.processLoad = processLoad; return this; }
        /**
         * May be called more than once; each call makes a new, independent instance.
         */
        public CPUMetrics build() { return new CPUMetrics(this); }
    }
}
