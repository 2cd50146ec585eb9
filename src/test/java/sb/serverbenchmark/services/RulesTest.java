/*
 * Unit tests that run PerformanceAnalyzer, ConfigurationService and CacheService directly on
 * hand-built metrics, with no server. config writes YAML to a temporary file and wraps the parsed
 * file in a minimal Plugin so ConfigurationService reads it; the metrics helpers build
 * SystemMetrics from builders with no disks and a 4 GB JVM, so each test changes only the part it
 * checks. analyze joins a config and metrics into one PerformanceProfile.
 */
package sb.serverbenchmark.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

import sb.serverbenchmark.models.BenchmarkResult;
import sb.serverbenchmark.models.CPUMetrics;
import sb.serverbenchmark.models.IssueSeverity;
import sb.serverbenchmark.models.JVMMetrics;
import sb.serverbenchmark.models.MemoryMetrics;
import sb.serverbenchmark.models.PerformanceGrade;
import sb.serverbenchmark.models.PerformanceIssue;
import sb.serverbenchmark.models.PerformanceProfile;
import sb.serverbenchmark.models.PlayerRecommendation;
import sb.serverbenchmark.models.ServerMetrics;
import sb.serverbenchmark.models.SystemMetrics;
import sb.serverbenchmark.models.WorldMetrics;

/** The scoring, grading, capacity, issue and suggestion rules, and the settings they read. */
class RulesTest {

    private static final long GB = 1024L * 1024 * 1024;

    /** A ConfigurationService over config.yml text. */
    static ConfigurationService config(String yaml) throws IOException {
        // The temporary file is deleted when the JVM exits.
        Path file = Files.createTempFile("config", ".yml");
        file.toFile().deleteOnExit();
        Files.writeString(file, yaml);
        FileConfiguration loaded = FileConfiguration.load(file);
        // A minimal Plugin whose data folder is the temp file's directory and whose getConfig
        // gives the parsed file; reloadConfig does nothing.
        return new ConfigurationService(new Plugin() {
            @Override public String getName() { return "test"; }
            @Override public Logger getLogger() { return Logger.getAnonymousLogger(); }
            @Override public File getDataFolder() { return file.getParent().toFile(); }
            @Override public boolean isEnabled() { return true; }
            @Override public FileConfiguration getConfig() { return loaded; }
            @Override public void reloadConfig() { }
        });
    }

    /** An idle server on healthy hardware: every part scores 100 but TPS, which the builder sets. */
    private static ServerMetrics.Builder server() {
        return ServerMetrics.builder().tpsSource("Paper").maxPlayers(20);
    }

    private static SystemMetrics metrics(ServerMetrics.Builder server, CPUMetrics.Builder cpu,
                                         MemoryMetrics.Builder memory) {
        // No disks and a 4 GB heap, so only the builders passed in vary between tests.
        return SystemMetrics.builder()
                .serverMetrics(server.build())
                .cpuMetrics(cpu.build())
                .memoryMetrics(memory.build())
                .diskMetrics(List.of())
                .jvmMetrics(JVMMetrics.builder().maxMemory(4 * GB).heapMemoryMax(4 * GB).build())
                .build();
    }

    private static SystemMetrics metrics(ServerMetrics.Builder server) {
        return metrics(server, cpu(), MemoryMetrics.builder());
    }

    private static CPUMetrics.Builder cpu() {
        return CPUMetrics.builder().logicalCores(8).loadAverage1Min(-1);
    }

    private static PerformanceProfile analyze(String yaml, SystemMetrics metrics) throws IOException {
        return new PerformanceAnalyzer(config(yaml)).analyze(metrics);
    }

    @Test
    void overallScoreWeighsThePartsByTheConfigWeights() throws IOException {
        // TPS 14 scores 40 while every other part scores 100, so with the default weights overall
        // = 0.35 × 40 + 0.65 × 100 = 14 + 65 = 79.
        SystemMetrics tps14 = metrics(server().tps(14));
        assertEquals(40, analyze("", tps14).getTpsScore(), 1e-9);
        assertEquals(0.35 * 40 + 0.65 * 100, analyze("", tps14).getOverallScore(), 1e-9);
        // Only TPS counts here: weights 0 drop out and the -1 counts as nothing, so (2 × 40) / 2 =
        // 40; a counted -1 would give (80 − 100) / 1 = −20.
        String tpsOnly = "performance: {tps-weight: 2, cpu-weight: 0, memory-weight: 0, disk-weight: 0, jvm-weight: -1}";
        assertEquals(40, analyze(tpsOnly, tps14).getOverallScore(), 1e-9);
        // All-zero weights fall back to the defaults, giving 79 again.
        String none = "performance: {tps-weight: 0, cpu-weight: 0, memory-weight: 0, disk-weight: 0, jvm-weight: 0}";
        assertEquals(0.35 * 40 + 0.65 * 100, analyze(none, tps14).getOverallScore(), 1e-9, "falls back to the defaults");
    }

    @Test
    void gradeFollowsTheScoreBands() throws IOException {
        // With only TPS weighted, overall equals the TPS score, so TPS 20, 18.5, 17.5, 16, 14 and
        // 13.9 map in order onto the six grades as declared; 14 is still POOR and 13.9 is
        // CRITICAL.
        String tpsOnly = "performance: {tps-weight: 1, cpu-weight: 0, memory-weight: 0, disk-weight: 0, jvm-weight: 0}";
        double[] tps = {20, 18.5, 17.5, 16, 14, 13.9};
        PerformanceGrade[] grades = PerformanceGrade.values();
        for (int i = 0; i < tps.length; i++) {
            assertEquals(grades[i], analyze(tpsOnly, metrics(server().tps(tps[i]))).getGrade(), "TPS " + tps[i]);
        }
    }

    @Test
    void capacityComesFromHardwareThenFromMeasuredTickCost() throws IOException {
        // With no players online, 8 logical cores give min 50, optimal 100 and max 150.
        PlayerRecommendation idle = analyze("", metrics(server())).getPlayerRecommendation();
        assertEquals(List.of(50, 100, 150), List.of(idle.getMinPlayers(), idle.getOptimalPlayers(), idle.getMaxPlayers()));

        // With 10 players online at 25 ms per tick, capacity comes from the measured tick cost
        // instead and drops to 20.
        PlayerRecommendation busy = analyze("", metrics(server().onlinePlayers(10).mspt(25)))
                .getPlayerRecommendation();
        assertEquals(20, busy.getOptimalPlayers(), "10 online at 2ms each leave room for 10 more");

        // A warning-tps of 21 makes the same server count as lagging, lowering optimal from 20 to
        // 15.
        PlayerRecommendation lagging = analyze("thresholds: {warning-tps: 21}", metrics(server().onlinePlayers(10).mspt(25)))
                .getPlayerRecommendation();
        assertEquals(15, lagging.getOptimalPlayers());
    }

    @Test
    void issuesUseTheConfigThresholdsAndComeMostSevereFirst() throws IOException {
        // TPS 15, MSPT 45, CPU 95 and RAM 80 each cross a default threshold.
        SystemMetrics m = metrics(server().tps(15).mspt(45), cpu().currentLoad(95),
                MemoryMetrics.builder().usagePercentage(80));
        List<PerformanceIssue> issues = analyze("", m).getIssues();
        // Issues are sorted most severe first: CRITICAL, then HIGH, then the two MEDIUM ones.
        assertEquals(List.of("CPU maxed out", "Low TPS", "Slow ticks", "High RAM usage"),
                issues.stream().map(PerformanceIssue::getTitle).toList());
        assertEquals(List.of(IssueSeverity.CRITICAL, IssueSeverity.HIGH, IssueSeverity.MEDIUM, IssueSeverity.MEDIUM),
                issues.stream().map(PerformanceIssue::getSeverity).toList());

        // Stricter thresholds change the titles and the set of issues: critical-tps 16 makes TPS
        // 15 Very low TPS, critical-cpu 99 lowers CPU 95 to High CPU load, and warning-memory 85
        // drops RAM 80.
        List<PerformanceIssue> strict = analyze("thresholds: {critical-tps: 16, critical-cpu: 99, warning-memory: 85}", m)
                .getIssues();
        assertEquals(List.of("Very low TPS", "Slow ticks", "High CPU load"),
                strict.stream().map(PerformanceIssue::getTitle).toList());

        // The current TPS of 20 is healthy, but the dip to 12.5 in the history raises a LOW Recent
        // lag issue.
        List<PerformanceIssue> recent = analyze("", metrics(server().tps(20).tpsHistory(20, 19, 12.5))).getIssues();
        assertEquals("Recent lag", recent.get(0).getTitle());
        assertEquals(IssueSeverity.LOW, recent.get(0).getSeverity());
    }

    @Test
    void suggestionsFollowLagSourceAndIdleWorlds() throws IOException {
        // TPS 17 on the Paper source leads with a suggestion to install spark.
        List<String> laggy = analyze("", metrics(server().tps(17))).getOptimizationSuggestions();
        assertTrue(laggy.get(0).startsWith("Install spark and run /spark profiler"), laggy.toString());

        // When spark is the source, the first suggestion is to run its profiler instead.
        List<String> spark = analyze("", metrics(server().tps(17).tpsSource("Spark"))).getOptimizationSuggestions();
        assertTrue(spark.get(0).startsWith("Run /spark profiler"), spark.toString());

        // With TPS untouched, the only suggestion concerns the world mine, which has 900 chunks
        // and zero in the other counts.
        List<String> idle = analyze("", metrics(server().worlds(List.of(new WorldMetrics("mine", 900, 0, 0)))))
                .getOptimizationSuggestions();
        assertEquals(List.of("World mine has 900 chunks loaded with nobody in it, check chunk loaders"), idle);
    }

    @Test
    void configClampsSettingsAndFallsBackForABadSeverity() throws IOException {
        // sample-ms 10 is raised to the 250 minimum, interval 0 to 1 minute, and the lower-case
        // medium is still read as MEDIUM.
        ConfigurationService low = config("benchmark: {sample-ms: 10}\nmonitor: {interval-minutes: 0, alert-severity: medium}");
        assertEquals(250, low.getSampleMs());
        assertEquals(1, low.getMonitorInterval());
        assertEquals(IssueSeverity.MEDIUM, low.getAlertSeverity());

        // 60000 is capped at 5000, and the unknown name urgent falls back to HIGH.
        ConfigurationService high = config("benchmark: {sample-ms: 60000}\nmonitor: {alert-severity: urgent}");
        assertEquals(5000, high.getSampleMs());
        assertEquals(IssueSeverity.HIGH, high.getAlertSeverity());
    }

    @Test
    void cacheExpiresButKeepsLatestAndPrevious() throws InterruptedException {
        CacheService cache = new CacheService(60);
        UUID id = UUID.randomUUID();
        BenchmarkResult first = new BenchmarkResult(null, null, 0, null);
        BenchmarkResult second = new BenchmarkResult(null, null, 0, null);
        cache.store(id, first);
        assertEquals(first, cache.get(id));
        // Storing a second result moves the first into previous.
        cache.store(id, second);
        assertEquals(first, cache.previous(id));

        // A duration of 0 expires the entry within the 5 ms sleep, so get returns null, while
        // latest ignores expiry and still gives second.
        cache.setDuration(0);
        Thread.sleep(5);
        assertNull(cache.get(id));
        assertEquals(second, cache.latest(id));
        // invalidate clears latest but keeps second as the previous result.
        cache.invalidate(id);
        assertNull(cache.latest(id));
        assertEquals(second, cache.previous(id));
        cache.shutdown();
    }
}
