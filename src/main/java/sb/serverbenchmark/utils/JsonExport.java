/*
 * Turns a finished BenchmarkResult into an org.json tree for export. toJson is the only public
 * entry point: it takes the SystemMetrics and PerformanceProfile out of the result and hands each
 * section to a private builder that copies getters onto fixed keys. The builders share no state,
 * and each returns a new object or array. Fractional readings go through round so they carry at
 * most two decimals, while counts, byte sizes and frequencies are written unchanged.
 */
package sb.serverbenchmark.utils;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

import sb.serverbenchmark.models.BenchmarkResult;
import sb.serverbenchmark.models.CPUMetrics;
import sb.serverbenchmark.models.DiskMetrics;
import sb.serverbenchmark.models.GcStat;
import sb.serverbenchmark.models.JVMMetrics;
import sb.serverbenchmark.models.MemoryMetrics;
import sb.serverbenchmark.models.PerformanceIssue;
import sb.serverbenchmark.models.PerformanceProfile;
import sb.serverbenchmark.models.PlayerRecommendation;
import sb.serverbenchmark.models.ServerMetrics;
import sb.serverbenchmark.models.SparkStats;
import sb.serverbenchmark.models.SystemMetrics;
import sb.serverbenchmark.models.WorldMetrics;

public final class JsonExport {

    /**
     * The empty private constructor leaves the class usable only through its static methods.
     */
    private JsonExport() {
    }

    /**
     * Sections are added as keys of one root object, but JSONObject does not keep insertion order,
     * so the serialized key order can differ from the order here.
     */
    public static JSONObject toJson(BenchmarkResult result) {
        SystemMetrics m = result.getMetrics();
        PerformanceProfile p = result.getProfile();

        JSONObject root = new JSONObject();
        // exportedAt is the moment of this call, while benchmarkedAt comes from the result's
        // epoch-millisecond timestamp; both are written as ISO-8601 UTC strings.
        root.put("exportedAt", Instant.now().toString());
        root.put("benchmarkedAt", Instant.ofEpochMilli(result.getTimestamp()).toString());
        root.put("durationMs", result.getDuration());

        root.put("scores", scores(p));
        root.put("capacity", capacity(p.getPlayerRecommendation()));
        root.put("server", server(m.getServerMetrics()));
        root.put("worlds", worlds(m.getServerMetrics()));
        root.put("cpu", cpu(m.getCpuMetrics()));
        root.put("memory", memory(m.getMemoryMetrics()));
        root.put("jvm", jvm(m.getJvmMetrics()));
        root.put("disks", disks(m));
        // Without Spark data the "spark" key is left out entirely, not set to null, so readers
        // must test for its presence.
        if (result.hasSpark()) root.put("spark", spark(result.getSpark()));
        root.put("issues", issues(p));
        // The suggestions are wrapped as they are into a JSON array, without the per-item objects
        // used for issues.
        root.put("suggestions", new JSONArray(p.getOptimizationSuggestions()));
        return root;
    }

    /**
     * The grade goes out as its enum constant name, and every numeric score is rounded.
     */
    private static JSONObject scores(PerformanceProfile p) {
        return new JSONObject()
                .put("overall", round(p.getOverallScore()))
                .put("grade", p.getGrade().name())
                .put("tps", round(p.getTpsScore()))
                .put("cpu", round(p.getCpuScore()))
                .put("memory", round(p.getMemoryScore()))
                .put("disk", round(p.getDiskScore()))
                .put("jvm", round(p.getJvmScore()));
    }

    /**
     * Player counts are written unrounded.
     */
    private static JSONObject capacity(PlayerRecommendation r) {
        return new JSONObject()
                .put("min", r.getMinPlayers())
                .put("optimal", r.getOptimalPlayers())
                .put("max", r.getMaxPlayers());
    }

    /**
     * JSONObject.put with a null value removes the key, so a null tpsSource, version or OS name
     * leaves that key absent rather than null.
     */
    private static JSONObject server(ServerMetrics s) {
        return new JSONObject()
                .put("tps", round(s.getTps()))
                .put("tps1m", round(s.getTps1m()))
                .put("tps5m", round(s.getTps5m()))
                .put("tps15m", round(s.getTps15m()))
                .put("mspt", round(s.getMspt()))
                .put("tpsSource", s.getTpsSource())
                .put("onlinePlayers", s.getOnlinePlayers())
                .put("maxPlayers", s.getMaxPlayers())
                .put("loadedChunks", s.getLoadedChunks())
                .put("entities", s.getTotalEntities())
                .put("bukkitVersion", s.getBukkitVersion())
                .put("os", s.getOsName())
                .put("uptimeSeconds", s.getUptime());
    }

    /**
     * Each WorldMetrics gives one object in list order, and an empty world list yields an empty
     * array.
     */
    private static JSONArray worlds(ServerMetrics s) {
        JSONArray arr = new JSONArray();
        for (WorldMetrics w : s.getWorlds()) {
            arr.put(new JSONObject()
                    .put("name", w.getName())
                    .put("chunks", w.getChunks())
                    .put("entities", w.getEntities())
                    .put("players", w.getPlayers()));
        }
        return arr;
    }

    /**
     * Only load figures are rounded; both frequencies are written as the raw values their Hz keys
     * name.
     */
    private static JSONObject cpu(CPUMetrics c) {
        return new JSONObject()
                .put("model", c.getProcessorName())
                .put("physicalCores", c.getPhysicalCores())
                .put("logicalCores", c.getLogicalCores())
                .put("loadPercent", round(c.getCurrentLoad()))
                .put("processLoadPercent", round(c.getProcessLoad()))
                .put("loadAvg1m", round(c.getLoadAverage1Min()))
                .put("loadAvg5m", round(c.getLoadAverage5Min()))
                .put("loadAvg15m", round(c.getLoadAverage15Min()))
                .put("frequencyHz", c.getCurrentFrequency())
                .put("maxFrequencyHz", c.getMaxFrequency());
    }

    /**
     * All byte fields pass through unchanged, so only usagePercent is rounded.
     */
    private static JSONObject memory(MemoryMetrics m) {
        return new JSONObject()
                .put("totalBytes", m.getTotalMemory())
                .put("usedBytes", m.getUsedMemory())
                .put("availableBytes", m.getAvailableMemory())
                .put("usagePercent", round(m.getUsagePercentage()))
                .put("swapTotalBytes", m.getSwapTotal())
                .put("swapUsedBytes", m.getSwapUsed());
    }

    /**
     * The collector array is filled first so it can be nested under "collectors". avgTimeMs is
     * rounded but avgFrequencyMs is not.
     */
    private static JSONObject jvm(JVMMetrics j) {
        JSONArray gc = new JSONArray();
        for (GcStat g : j.getGcStats()) {
            gc.put(new JSONObject()
                    .put("name", g.getName())
                    .put("collections", g.getCollections())
                    .put("avgTimeMs", round(g.getAvgTimeMs()))
                    .put("avgFrequencyMs", g.getAvgFrequencyMs()));
        }
        return new JSONObject()
                .put("heapUsedBytes", j.getHeapMemoryUsed())
                .put("heapMaxBytes", j.getHeapMemoryMax())
                .put("nonHeapUsedBytes", j.getNonHeapMemoryUsed())
                .put("threads", j.getThreadCount())
                .put("peakThreads", j.getPeakThreadCount())
                .put("gcCount", j.getGcCount())
                .put("gcTimeMs", j.getGcTime())
                .put("gcOverheadPercent", round(j.getGcOverhead()))
                .put("recentGcCount", j.getRecentGcCount())
                .put("recentGcTimeMs", j.getRecentGcTime())
                .put("recentGcWindowMs", j.getWindowMs())
                .put("collectors", gc)
                .put("uptimeMs", j.getUptime());
    }

    /**
     * Disks are read from the SystemMetrics itself rather than from the server metrics. Each
     * disk's rates and utilization are rounded, while size and queue length are not.
     */
    private static JSONArray disks(SystemMetrics m) {
        JSONArray arr = new JSONArray();
        for (DiskMetrics d : m.getDiskMetrics()) {
            arr.put(new JSONObject()
                    .put("name", d.getName())
                    .put("model", d.getModel())
                    .put("sizeBytes", d.getSize())
                    .put("readBytesPerSec", round(d.getReadRate()))
                    .put("writeBytesPerSec", round(d.getWriteRate()))
                    .put("utilizationPercent", round(d.getUtilization()))
                    .put("queueLength", d.getQueueLength()));
        }
        return arr;
    }

    /**
     * Called only when hasSpark is true, so s is the result's Spark snapshot. Every field here is
     * rounded.
     */
    private static JSONObject spark(SparkStats s) {
        return new JSONObject()
                .put("tps5s", round(s.getTps5s()))
                .put("tps10s", round(s.getTps10s()))
                .put("tps1m", round(s.getTps1m()))
                .put("tps5m", round(s.getTps5m()))
                .put("tps15m", round(s.getTps15m()))
                .put("msptMean", round(s.getMsptMean()))
                .put("msptMedian", round(s.getMsptMedian()))
                .put("msptP95", round(s.getMsptP95()))
                .put("msptMax", round(s.getMsptMax()))
                .put("mspt1m", round(s.getMspt1m()))
                .put("cpuProcess10s", round(s.getCpuProcess10s()))
                .put("cpuProcess1m", round(s.getCpuProcess1m()))
                .put("cpuSystem10s", round(s.getCpuSystem10s()))
                .put("cpuSystem1m", round(s.getCpuSystem1m()));
    }

    /**
     * Severity is written as the enum constant name, with one object per issue in the profile's
     * order.
     */
    private static JSONArray issues(PerformanceProfile p) {
        JSONArray arr = new JSONArray();
        for (PerformanceIssue issue : p.getIssues()) {
            arr.put(new JSONObject()
                    .put("severity", issue.getSeverity().name())
                    .put("title", issue.getTitle())
                    .put("description", issue.getDescription()));
        }
        return arr;
    }

    // Rounds to two decimal places.
    private static double round(double v) {
        // Scaling by 100, rounding and dividing back keeps two decimals, so 19.987 becomes 1998.7,
        // then 1999, then 19.99. Math.round rounds halves toward positive infinity, so -0.125
        // becomes -12.5, then -12, then -0.12. NaN comes back as 0.0 because Math.round(NaN) is 0.
        return Math.round(v * 100.0) / 100.0;
    }
}
