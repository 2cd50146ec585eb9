/*
 * Groups the per-area results of one benchmark run (CPU, memory, disks, server and JVM) into one
 * immutable holder, built through a nested Builder. Unlike ServerMetrics and SparkStats, it does
 * no null handling: any part not set on the builder stays null, and the disk list is stored
 * exactly as passed. BenchmarkService fills all five parts before the holder goes to
 * PerformanceAnalyzer.
 */
package sb.serverbenchmark.models;

import java.util.List;

/**
 * Container for all collected system metrics
 */
public class SystemMetrics {
    private final CPUMetrics cpuMetrics;
    private final MemoryMetrics memoryMetrics;
    private final List<DiskMetrics> diskMetrics;
    private final ServerMetrics serverMetrics;
    private final JVMMetrics jvmMetrics;

    private SystemMetrics(Builder builder) {
        this.cpuMetrics = builder.cpuMetrics;
        this.memoryMetrics = builder.memoryMetrics;
        // No empty-list fallback here, so getDiskMetrics returns null if diskMetrics(...) was
        // never called.
        this.diskMetrics = builder.diskMetrics;
        this.serverMetrics = builder.serverMetrics;
        this.jvmMetrics = builder.jvmMetrics;
    }

    public CPUMetrics getCpuMetrics() {
        return cpuMetrics;
    }

    public MemoryMetrics getMemoryMetrics() {
        return memoryMetrics;
    }

    public List<DiskMetrics> getDiskMetrics() {
        return diskMetrics;
    }

    public ServerMetrics getServerMetrics() {
        return serverMetrics;
    }

    public JVMMetrics getJvmMetrics() {
        return jvmMetrics;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private CPUMetrics cpuMetrics;
        private MemoryMetrics memoryMetrics;
        private List<DiskMetrics> diskMetrics;
        private ServerMetrics serverMetrics;
        private JVMMetrics jvmMetrics;

        public Builder cpuMetrics(CPUMetrics cpuMetrics) {
            this.cpuMetrics = cpuMetrics;
            return this;
        }

        public Builder memoryMetrics(MemoryMetrics memoryMetrics) {
            this.memoryMetrics = memoryMetrics;
            return this;
        }

        public Builder diskMetrics(List<DiskMetrics> diskMetrics) {
            this.diskMetrics = diskMetrics;
            return this;
        }

        public Builder serverMetrics(ServerMetrics serverMetrics) {
            this.serverMetrics = serverMetrics;
            return this;
        }

        public Builder jvmMetrics(JVMMetrics jvmMetrics) {
            this.jvmMetrics = jvmMetrics;
            return this;
        }

        /**
         * Accepts any subset of parts; a part that was never set is null in the result, so readers
         * must allow for that.
         */
        public SystemMetrics build() {
            return new SystemMetrics(this);
        }
    }
}
