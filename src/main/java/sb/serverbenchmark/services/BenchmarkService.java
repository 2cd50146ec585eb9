/*
 * Runs benchmarks for players, caches each result per player and exports results as JSON files.
 * performBenchmark returns a cached result if one is still valid. Otherwise it marks the player as
 * running and calls run; when the future completes it clears that mark and stores any non-null
 * result. run reads server metrics on the calling thread, then gathers CPU, memory, disk and JVM
 * metrics in parallel on a fixed pool of four daemon threads. When all four are done it builds
 * SystemMetrics, scores it and wraps it in a BenchmarkResult. The same pool runs exports, and
 * shutdown stops the cache first and then the pool.
 */
package sb.serverbenchmark.services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

import sb.serverbenchmark.models.BenchmarkResult;
import sb.serverbenchmark.models.CPUMetrics;
import sb.serverbenchmark.models.DiskMetrics;
import sb.serverbenchmark.models.JVMMetrics;
import sb.serverbenchmark.models.MemoryMetrics;
import sb.serverbenchmark.models.PerformanceProfile;
import sb.serverbenchmark.models.ServerMetrics;
import sb.serverbenchmark.models.SystemMetrics;
import sb.serverbenchmark.utils.JsonExport;
import sb.serverbenchmark.utils.MessageFormatter;

/**
 * Orchestrates the full benchmark lifecycle and owns the worker pool
 */
public class BenchmarkService {

    private final Plugin plugin;
    private final MetricsCollector collector;
    private final MessageFormatter formatter;
    private final ConfigurationService config;
    private final ExecutorService executor;
    private final CacheService cache;
    /**
     * Concurrent set of players whose benchmark is in flight, read by isRunning. performBenchmark
     * adds the player before starting and removes them when the future completes or run throws.
     */
    private final Set<UUID> running = ConcurrentHashMap.newKeySet();

    public BenchmarkService(Plugin plugin, MetricsCollector collector,
                            MessageFormatter formatter, ConfigurationService config) {
        this.plugin = plugin;
        this.collector = collector;
        this.formatter = formatter;
        this.config = config;
        AtomicInteger id = new AtomicInteger();
        // Threads are named Benchmark-1, Benchmark-2 and so on from the shared counter. Being
        // daemons, they do not keep the JVM alive if shutdown is never called.
        this.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "Benchmark-" + id.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        // The configured duration is in seconds; CacheService converts it to milliseconds.
        this.cache = new CacheService(config.getCacheDuration());
    }

    public boolean isRunning(UUID player) { return running.contains(player); }
    public BenchmarkResult getCached(UUID player) { return cache.get(player); }
    /**
     * Unlike getCached, this ignores expiry, so it can return a result the cleaner has not removed
     * yet.
     */
    public BenchmarkResult getLatest(UUID player) { return cache.latest(player); }
    public BenchmarkResult getPrevious(UUID player) { return cache.previous(player); }
    public MetricsCollector getCollector() { return collector; }

    public CompletableFuture<BenchmarkResult> performBenchmark(CommandSender sender, UUID player) {
        // A valid cached result short-circuits the run: the sender is told, and an already
        // completed future is returned without touching the running set.
        BenchmarkResult cached = cache.get(player);
        if (cached != null) {
            formatter.sendInfo(sender, "Showing cached result, run /benchmark clear to re-test");
            return CompletableFuture.completedFuture(cached);
        }

        running.add(player);
        CompletableFuture<BenchmarkResult> future;
        // run can throw before any async work starts, for example while collecting server metrics
        // on this thread. Catching that here removes the running mark, which would otherwise never
        // be cleared.
        try {
            future = run();
        } catch (RuntimeException e) {
            running.remove(player);
            plugin.getLogger().log(Level.SEVERE, "Benchmark failed", e);
            return CompletableFuture.failedFuture(e);
        }

        // The running mark is cleared on both success and failure. Only a non-null result is
        // cached, so a failed run leaves the cache unchanged.
        return future.whenComplete((result, err) -> {
            running.remove(player);
            if (result != null) cache.store(player, result);
        });
    }

    public CompletableFuture<BenchmarkResult> run() {
        long start = System.currentTimeMillis();
        // Collected on the calling thread before the four parallel collections start.
        ServerMetrics serverMetrics = collector.collectServerMetrics();

        CompletableFuture<CPUMetrics> cpuFuture = CompletableFuture.supplyAsync(collector::collectCPUMetrics, executor);
        CompletableFuture<MemoryMetrics> memFuture = CompletableFuture.supplyAsync(collector::collectMemoryMetrics, executor);
        CompletableFuture<List<DiskMetrics>> diskFuture = CompletableFuture.supplyAsync(collector::collectDiskMetrics, executor);
        CompletableFuture<JVMMetrics> jvmFuture = CompletableFuture.supplyAsync(collector::collectJVMMetrics, executor);

        // allOf completes once all four are done. If any of them fails, the thenApply step is
        // skipped and the failure flows on to whenComplete. The joins inside cannot block, because
        // every future has already finished.
        return CompletableFuture.allOf(cpuFuture, memFuture, diskFuture, jvmFuture)
            .thenApply(v -> {
                SystemMetrics metrics = SystemMetrics.builder()
                    .serverMetrics(serverMetrics)
                    .cpuMetrics(cpuFuture.join())
                    .memoryMetrics(memFuture.join())
                    .diskMetrics(diskFuture.join())
                    .jvmMetrics(jvmFuture.join())
                    .build();
                // A new analyzer is built for each run from the current configuration.
                PerformanceProfile profile = new PerformanceAnalyzer(config).analyze(metrics);
                // Elapsed time runs from before server-metric collection to after analysis; for
                // example, a start at 1000 and an end at 1850 give 850 ms.
                return new BenchmarkResult(metrics, profile, System.currentTimeMillis() - start, collector.lastSpark());
            })
            .whenComplete((r, e) -> {
                // Logging does not swallow the error: the returned future still completes
                // exceptionally, so the caller sees it too.
                if (e != null) plugin.getLogger().log(Level.SEVERE, "Benchmark failed", e);
            });
    }

    /**
     * Runs on the benchmark pool. It creates an "exports" folder under the plugin's data folder if
     * needed and resolves fileName against it as given. Files.writeString replaces any existing
     * file with that name.
     */
    public CompletableFuture<Path> export(BenchmarkResult result, String fileName) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Path dir = plugin.getDataFolder().toPath().resolve("exports");
                Files.createDirectories(dir);
                Path file = dir.resolve(fileName);
                Files.writeString(file, JsonExport.toJson(result).toString(2));
                return file;
            } catch (IOException e) {
                // The supplier cannot throw a checked exception, so the IOException is wrapped;
                // the returned future then completes exceptionally with it.
                throw new CompletionException(e);
            }
        }, executor);
    }

    public void clearCache(UUID player) { cache.invalidate(player); }

    /**
     * Takes effect from the next expiry check, so existing entries are judged against the new
     * duration rather than the one they were stored under.
     */
    public void applyConfig() { cache.setDuration(config.getCacheDuration()); }

    /**
     * Stops the cache cleaner first. The pool then gets up to five seconds to finish queued work
     * before its threads are interrupted, and the caller's interrupt flag is restored if that wait
     * is interrupted.
     */
    public void shutdown() {
        cache.shutdown();
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) executor.shutdownNow();
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
