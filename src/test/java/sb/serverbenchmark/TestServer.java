package sb.serverbenchmark;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import stubs.server.StandInSender;
import stubs.server.StandInServer;

/**
 * The stand-in server with the plug-in (and the stand-in spark), started in a folder of its own.
 * The test's thread is the main thread: it dispatches command lines and ticks.
 */
final class TestServer implements AutoCloseable {

    /** Six worlds, so that the report shows five and "+1 more". */
    private static final String WORLDS = """
            version: test server
            bukkit-version: 1.20.4-R0.1-SNAPSHOT
            max-players: 40
            worlds:
              - {name: lobby, chunks: 600, entities: 5}
              - {name: world, chunks: 300, entities: 90}
              - {name: nether, chunks: 50, entities: 20}
              - {name: end, chunks: 10, entities: 3}
              - {name: farm, chunks: 40, entities: 60}
              - {name: spare, chunks: 0, entities: 0}
            players:
              - {name: Alex, world: world, permissions: [serverbenchmark.use, serverbenchmark.export, serverbenchmark.alerts]}
              - {name: Steve, world: world, permissions: [serverbenchmark.use]}
              - {name: Herobrine, world: nether, permissions: []}
            """;

    /** A short sample and the plug-in's own (Paper) path, for tests that are not about spark. */
    static final String QUICK = "benchmark: {sample-ms: 250, use-spark: false}\n";

    final StandInServer server;
    final Path dataFolder;
    final List<String> log = new CopyOnWriteArrayList<>();

    /** config: the plug-in's config.yml, or null to let it write its default one. */
    TestServer(Path folder, String config) throws IOException {
        Files.writeString(folder.resolve("worlds.yml"), WORLDS);
        dataFolder = folder.resolve("plugins/ServerBenchmark");
        if (config != null) {
            writeConfig(config);
        }
        server = new StandInServer(folder.toFile(), folder.resolve("worlds.yml"));
        server.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getLevel() + " " + r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        server.start();
    }

    void writeConfig(String config) throws IOException {
        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve("config.yml"), config);
    }

    StandInSender console() { return server.getConsole(); }
    StandInSender player(String name) { return server.getPlayer(name); }

    /** Runs the line as the sender and returns, without colour codes, what it was sent then. */
    String run(StandInSender sender, String line) {
        return run(sender, line, "");
    }

    /** Runs the line, then ticks until what the sender was sent since holds the text. */
    String run(StandInSender sender, String line, String until) {
        int from = sender.getMessages().size();
        server.dispatch(sender, line);
        tickUntil(() -> since(sender, from).contains(until));
        return since(sender, from);
    }

    static String since(StandInSender sender, int from) {
        List<String> messages = sender.getMessages();
        return String.join("\n", messages.subList(from, messages.size())).replaceAll("§.", "");
    }

    void tickUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; log: " + log);
            }
            server.getScheduler().tick();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
