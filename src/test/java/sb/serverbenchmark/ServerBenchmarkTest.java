/*
 * End-to-end tests that start the plug-in inside a TestServer in a fresh temporary folder, send
 * command lines as the console or as players from worlds.yml, and check the colour-stripped
 * replies, the server log and exported files. Each test calls start once, which stores the server
 * in the test field so stop can close it afterwards; tests that close the server themselves set
 * the field to null so it is not closed twice. Benchmark reports arrive over later scheduler
 * ticks, so tests keep ticking until a marker such as "Completed in" appears. Most tests use
 * TestServer.QUICK, adding YAML for thresholds or the monitor.
 */
package sb.serverbenchmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.StandInSender;

/** Each job of the plug-in, as the stand-in server loads it and a console or player uses it. */
class ServerBenchmarkTest {

    /**
     * JUnit gives each test a new empty directory, so config files, exports and plug-in data never
     * carry over between tests.
     */
    @TempDir
    Path folder;

    /**
     * The running test's server, or null when none was started or the test already closed it.
     */
    private TestServer test;

    /**
     * A null config writes no config.yml first, so the plug-in creates its default one.
     */
    private TestServer start(String config) throws IOException {
        test = new TestServer(folder, config);
        return test;
    }

    @AfterEach
    void stop() {
        // Null when the test closed the server itself, so the server is not stopped a second time.
        if (test != null) {
            test.close();
        }
    }

    @Test
    void enableWritesConfigRegistersCommandAndDisableLogs() throws IOException {
        // No config is given, so the file checked below must be the one the plug-in copied from
        // its bundled /config.yml resource, matched as exact text.
        TestServer t = start(null);
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
                Files.readString(t.dataFolder.resolve("config.yml")));
        assertTrue(t.log.contains("INFO [ServerBenchmark] ServerBenchmark enabled with spark"), t.log.toString());
        // The command must carry exactly bench and perf as aliases, in that order, and the alias
        // lookup must give the same command object.
        assertEquals(List.of("bench", "perf"), t.server.getPluginCommand("benchmark").getAliases());
        assertSame(t.server.getPluginCommand("benchmark"), t.server.getPluginCommand("perf"));
        assertTrue(t.run(t.console(), "perf help").contains("BENCHMARK HELP"));

        // Closing here and nulling test lets the disable log line and the plug-in's disabled state
        // be checked after shutdown.
        t.close();
        test = null;
        assertTrue(t.log.contains("INFO [ServerBenchmark] ServerBenchmark disabled"));
        assertFalse(t.server.getPlugin("ServerBenchmark").isEnabled());
    }

    @Test
    void benchmarkShowsReportThenCachedResultAndRefusesASecondRun() throws IOException {
        // TPS reads 20.0 in this report, so a warning-tps of 25 is sure to produce the Low TPS
        // issue.
        TestServer t = start(TestServer.QUICK + "thresholds: {warning-tps: 25}\n");
        StandInSender console = t.console();
        // Only messages from this index on belong to this run.
        int from = console.getMessages().size();
        // dispatch alone does not tick, so the first run is still unfinished when the next command
        // arrives and meets the running-benchmark check.
        t.server.dispatch(console, "benchmark");
        assertTrue(t.run(console, "benchmark").contains("Benchmark already running"));
        t.tickUntil(() -> TestServer.since(console, from).contains("Completed in"));
        String report = TestServer.since(console, from);

        assertTrue(report.startsWith("▪ Benchmarking, this takes a moment..."), report);
        // The figures come from worlds.yml: 3 players of max 40; chunks 600+300+50+10+40+0 = 1000,
        // shown as 1K; entities 5+90+20+3+60+0 = 178 plus the 3 players = 181.
        for (String part : List.of("SERVER BENCHMARK", "Score │", "Grade │", "Capacity │ ~", "▍ Server",
                "Players │ 3 / 40", "World │ 1K chunks  •  181 entities", "▍ Hardware", "▍ JVM", "▍ Issues",
                "Low TPS │ TPS at 20.0", "/benchmark detailed for the full report")) {
            assertTrue(report.contains(part), part + " in " + report);
        }
        // The plain report leaves out the score breakdown, which only the detailed one shows.
        assertFalse(report.contains("▍ Scores"));

        // A second run inside the cache time shows the stored result instead of measuring again.
        String cached = t.run(console, "benchmark", "Completed in");
        assertTrue(cached.startsWith("▪ Showing cached result, run /benchmark clear to re-test"), cached);
    }

    @Test
    void detailedReportHasEverySection() throws IOException {
        // A negative warning-cpu puts even an idle CPU over the line, so a CPU issue and its
        // competing-processes suggestion appear.
        TestServer t = start(TestServer.QUICK + "thresholds: {warning-cpu: -1}\n");
        // full gives the detailed report, as the assertions below show.
        String report = t.run(t.console(), "bench full", "Completed in");
        // Version comes from bukkit-version in worlds.yml, and Source reads Paper because QUICK
        // turns spark off.
        for (String part : List.of("Version │ 1.20.4-R0.1-SNAPSHOT", "OS │", "Source │ Paper", "Java │",
                "▍ Worlds", "world │ 300 chunks • 92 entities • 2 players", "+1 more worlds", "▍ Scores",
                "▍ Storage", "▍ Suggestions", "Check for other processes competing for CPU")) {
            assertTrue(report.contains(part), part + " in " + report);
        }
        assertFalse(report.contains("▍ Spark"));
        // Of the six worlds only five are listed, and spare, with no chunks or entities, is the
        // one counted as +1 more.
        assertFalse(report.contains("spare │"), "only the top five worlds");
    }

    @Test
    void quickTpsShowsOneOrTwoLines() throws IOException {
        TestServer t = start(TestServer.QUICK);
        // run with no marker returns right after dispatch without ticking, so both lines must be
        // sent during the dispatch itself.
        String[] lines = t.run(t.console(), "benchmark quick").split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].matches("▪ TPS [\\d.]+ \\([\\d.]+ / [\\d.]+ / [\\d.]+\\).*"), lines[0]);
        assertTrue(lines[1].matches("▪ Heap .* • Players 3 / 40 • 1K chunks • 181 entities"), lines[1]);
    }

    @Test
    void compareNeedsTwoResultsThenShowsDeltas() throws IOException {
        TestServer t = start(TestServer.QUICK);
        StandInSender console = t.console();
        String error = "Need two results to compare, run /benchmark, then /benchmark clear and run it again";
        assertTrue(t.run(console, "benchmark compare").contains(error));
        t.run(console, "benchmark", "Completed in");
        // One stored result is still not enough; diff reaches the same check as compare.
        assertTrue(t.run(console, "benchmark diff").contains(error));

        // clear drops the latest result but keeps it as the previous one, so after a second run
        // there are two to compare.
        t.run(console, "benchmark clear");
        t.run(console, "benchmark", "Completed in");
        String compare = t.run(console, "benchmark compare");
        // Nothing on the server changes between runs, so each count delta reads (0); chunks appear
        // here as the raw 1000, not 1K.
        for (String row : List.of("BENCHMARK COMPARE", "Score │", "Grade │", "TPS │", "CPU │", "RAM │",
                "Heap │", "GC │", "Players │ 3 → 3 (0)", "Entities │ 181 → 181 (0)", "Chunks │ 1000 → 1000 (0)")) {
            assertTrue(compare.contains(row), row + " in " + compare);
        }
    }

    @Test
    void clearForgetsTheCachedResult() throws IOException {
        TestServer t = start(TestServer.QUICK);
        StandInSender console = t.console();
        t.run(console, "benchmark", "Completed in");
        // reset clears the cache just as clear does.
        assertEquals("▪ Cached result cleared", t.run(console, "benchmark reset"));
        assertTrue(t.run(console, "benchmark", "Completed in").startsWith("▪ Benchmarking"));
    }

    @Test
    void monitorStatusShowsOffNoRunYetAndTheLastRun() throws IOException {
        TestServer t = start(TestServer.QUICK);
        StandInSender console = t.console();
        assertEquals("▪ Monitor is off, enable it in config.yml", t.run(console, "benchmark monitor"));
        // The new config has no effect until the reload below.
        t.writeConfig(TestServer.QUICK + "monitor: {enabled: true, interval-minutes: 1}\n");
        t.run(console, "benchmark reload");
        assertEquals("▪ Monitor is on every 1 min, no run yet", t.run(console, "benchmark monitor"));

        // The monitor's first run is spotted by its log line rather than by a message.
        t.tickUntil(() -> t.log.stream().anyMatch(line -> line.contains("Monitor: score")));
        String status = t.run(console, "benchmark monitor");
        // (?s) lets .* match across the newline, since the last run's full report follows the
        // status line.
        assertTrue(status.matches("(?s)▪ Monitor runs every 1 min, last run \\d+s ago\n.*SERVER BENCHMARK.*"), status);
    }

    @Test
    void backgroundMonitorLogsAndAlertsStaffAtOrAboveTheSeverity() throws IOException {
        // A critical-tps of 25 forces a critical TPS issue, and a warning-memory of -1 forces a
        // RAM issue that is graded MEDIUM.
        TestServer t = start(TestServer.QUICK + "monitor: {enabled: true, interval-minutes: 1}\n"
                + "thresholds: {critical-tps: 25, warning-memory: -1}\n");
        ServerBenchmark plugin = (ServerBenchmark) t.server.getPlugin("ServerBenchmark");
        // With monitor enabled in the config, the monitor starts when the plug-in is enabled.
        assertTrue(t.log.contains("INFO [ServerBenchmark] Monitor running every 1 min"));
        StandInSender alex = t.player("Alex");
        // Alex holds serverbenchmark.alerts, so the first message he gets is the alert.
        t.tickUntil(() -> !alex.getMessages().isEmpty());

        String alert = TestServer.since(alex, 0);
        assertTrue(alert.matches("(?s)▪ Server health │ \\w+ \\([\\d.]+\\)\n  ● Very low TPS │ TPS at .*"), alert);
        assertFalse(alert.contains("High RAM usage"), "MEDIUM is below the HIGH alert-severity");
        assertTrue(t.player("Steve").getMessages().isEmpty(), "Steve lacks serverbenchmark.alerts");
        assertTrue(t.log.stream().anyMatch(line -> line.startsWith("INFO [ServerBenchmark] Monitor: score ")));
        // Critical issues are logged at WARNING level, starting with the severity name.
        assertTrue(t.log.stream().anyMatch(line -> line.startsWith("WARNING [ServerBenchmark] CRITICAL: Very low TPS, TPS at ")));

        t.close();
        test = null;
        // Shutdown must leave the monitor service inactive.
        assertFalse(plugin.getMonitorService().isActive());
    }

    @Test
    void exportWritesTheLatestResultUnderASafeName() throws IOException {
        TestServer t = start(TestServer.QUICK);
        StandInSender alex = t.player("Alex");
        // Steve holds only serverbenchmark.use, so he is refused before any result is looked up.
        assertEquals("▪ No permission", t.run(t.player("Steve"), "benchmark export"));
        // Alex may export but has no result stored yet.
        assertEquals("▪ No recent result, run /benchmark first", t.run(alex, "benchmark export"));
        t.run(alex, "benchmark", "Completed in");

        assertEquals("▪ Saved to ServerBenchmark/exports/my_.._run.json",
                t.run(alex, "benchmark export my/../run", "Saved"));
        JSONObject json = new JSONObject(Files.readString(t.dataFolder.resolve("exports/my_.._run.json")));
        for (String key : List.of("exportedAt", "benchmarkedAt", "durationMs", "scores", "capacity", "server",
                "worlds", "cpu", "memory", "jvm", "disks", "issues", "suggestions")) {
            assertTrue(json.has(key), key);
        }
        // There is no spark section because QUICK turns spark off.
        assertFalse(json.has("spark"));
        assertEquals("Paper", json.getJSONObject("server").getString("tpsSource"));
        // The export holds all six worlds, unlike the report's top five.
        assertEquals(6, json.getJSONArray("worlds").length());
        assertTrue(json.getJSONObject("capacity").getInt("optimal") >= 5);

        // With no name given, the file name is bench- followed by digits.
        assertTrue(t.run(alex, "benchmark export", "Saved")
                .matches("▪ Saved to ServerBenchmark/exports/bench-\\d+\\.json"));
    }

    @Test
    void reloadNeedsPermissionAndAppliesTheConfig() throws IOException {
        TestServer t = start(TestServer.QUICK);
        StandInSender console = t.console();
        t.run(console, "benchmark", "Completed in");
        // Steve's serverbenchmark.use alone does not allow reload.
        assertEquals("▪ No permission", t.run(t.player("Steve"), "benchmark reload"));

        // A cache-duration of -1 stops results being reused, and a monitor enabled without
        // interval-minutes runs every 10 min.
        t.writeConfig("benchmark: {cache-duration: -1, sample-ms: 250, use-spark: false}\nmonitor: {enabled: true}\n");
        assertEquals("▪ Config reloaded, monitor on", t.run(console, "benchmark reload"));
        assertTrue(t.run(console, "benchmark monitor").contains("Monitor is on every 10 min"));
        assertTrue(t.run(console, "benchmark", "Completed in").startsWith("▪ Benchmarking"), "cache-duration applied");
    }

    @Test
    void helpListsCommandsAndUnknownSubcommandSaysSo() throws IOException {
        TestServer t = start(TestServer.QUICK);
        String help = t.run(t.console(), "benchmark help");
        assertTrue(help.contains("/benchmark export [name] │ Save last result as JSON"), help);
        assertTrue(help.contains("Aliases: /bench, /perf"));
        assertEquals("▪ Unknown subcommand, try /benchmark help", t.run(t.console(), "benchmark xyz"));
    }

    @Test
    void tabCompletionOffersMatchingSubcommands() throws IOException {
        TestServer t = start(TestServer.QUICK);
        // Matching ignores case, so D completes to detailed.
        assertEquals(List.of("detailed"), t.server.tabComplete(t.console(), "benchmark D"));
        // The leading slash and the alias are both accepted, and an empty argument offers all
        // eight subcommands.
        assertEquals(8, t.server.tabComplete(t.console(), "/bench ").size());
        // Nothing is offered after the subcommand, so export's name gets no suggestions.
        assertEquals(List.of(), t.server.tabComplete(t.console(), "benchmark export x"));
    }

    @Test
    void senderWithoutUsePermissionIsRefused() throws IOException {
        TestServer t = start(TestServer.QUICK);
        // Herobrine has no permissions, so even the tps subcommand is refused.
        assertEquals("▪ No permission", t.run(t.player("Herobrine"), "benchmark tps"));
    }

    @Test
    void sparkSuppliesFiguresWhenInstalled() throws IOException {
        // use-spark is not set to false here, so the plug-in reads its figures from spark.
        TestServer t = start("benchmark: {sample-ms: 250}\n");
        assertTrue(t.log.contains("INFO [ServerBenchmark] ServerBenchmark enabled with spark"));
        t.server.getScheduler().tick();
        String report = t.run(t.player("Alex"), "benchmark detailed", "Completed in");
        // Source, the Spark section, the (10s) window and MSPT averages appear only when spark
        // supplies the data.
        for (String part : List.of("Source │ Spark", "▍ Spark", "TPS │", "(10s)", "MSPT │ avg", "• spark data")) {
            assertTrue(report.contains(part), part + " in " + report);
        }
        t.run(t.player("Alex"), "benchmark export spark", "Saved");
        JSONObject spark = new JSONObject(Files.readString(t.dataFolder.resolve("exports/spark.json")))
                .getJSONObject("spark");
        assertTrue(spark.getDouble("tps10s") > 0 && spark.getDouble("tps10s") <= 20, spark.toString());
        assertTrue(spark.has("msptP95") && spark.has("cpuProcess10s"));
    }

    @Test
    void useColorsFalseSendsPlainMessages() throws IOException {
        TestServer t = start(TestServer.QUICK + "messages: {use-colors: false}\n");
        StandInSender console = t.console();
        t.run(console, "benchmark", "Completed in");
        // An unknown subcommand and a refused sender are included so that error replies also
        // follow use-colors.
        t.run(console, "benchmark nope");
        t.run(t.player("Herobrine"), "benchmark");
        // More than 20 messages shows that a full report was checked, not just the progress line.
        assertTrue(console.getMessages().size() > 20);
        // The raw messages are read here because since would strip the § codes being tested for.
        assertTrue(console.getMessages().stream().noneMatch(m -> m.contains("§")), console.getMessages().toString());
        assertFalse(t.player("Herobrine").getMessages().get(0).contains("§"));
    }

    @Test
    void eachSenderHasItsOwnResults() throws IOException {
        TestServer t = start(TestServer.QUICK);
        t.run(t.player("Alex"), "benchmark", "Completed in");
        // Alex's cached result does not serve the console, which measures again.
        assertTrue(t.run(t.console(), "benchmark", "Completed in").startsWith("▪ Benchmarking"));
        t.run(t.console(), "benchmark clear");
        // Clearing the console's result leaves Alex's cache untouched.
        assertTrue(t.run(t.player("Alex"), "benchmark", "Completed in").startsWith("▪ Showing cached result"));
        assertTrue(t.run(t.player("Steve"), "benchmark export").contains("No permission"));
        // The console has had only one result in all, so compare still lacks a second.
        assertTrue(t.run(t.console(), "benchmark compare").contains("Need two results"));
    }
}
