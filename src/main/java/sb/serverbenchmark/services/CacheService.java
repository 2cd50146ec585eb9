/*
 * Keeps each player's latest benchmark result with the time it was stored, plus the result it
 * displaced. Whenever an entry leaves the current map, whether replaced by store, removed by
 * invalidate or expired by clean, its result moves into previous. A single daemon thread runs
 * clean every 60 seconds. get honours expiry but latest does not, so an expired entry can still be
 * read through latest until the cleaner removes it.
 */
package sb.serverbenchmark.services;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import sb.serverbenchmark.models.BenchmarkResult;

/**
 * Caches benchmark results per player
 */
public class CacheService {

    private final Map<UUID, CachedResult> cache = new ConcurrentHashMap<>();
    private final Map<UUID, BenchmarkResult> previous = new ConcurrentHashMap<>();
    private final ScheduledExecutorService cleanup;
    /**
     * Lifetime in milliseconds. It is volatile so that a change made through setDuration is seen
     * by the cleaner thread.
     */
    private volatile long duration;

    public CacheService(long durationSeconds) {
        // Converts seconds to milliseconds; for example, 300 becomes 300000.
        this.duration = durationSeconds * 1000L;
        this.cleanup = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Benchmark-Cache");
            t.setDaemon(true);
            return t;
        });
        // The first pass runs 60 seconds after construction. An expired entry can therefore linger
        // for up to about a minute before it moves to previous.
        this.cleanup.scheduleAtFixedRate(this::clean, 60, 60, TimeUnit.SECONDS);
    }

    public void setDuration(long durationSeconds) {
        this.duration = durationSeconds * 1000L;
    }

    public void store(UUID player, BenchmarkResult result) {
        CachedResult old = cache.put(player, new CachedResult(result, System.currentTimeMillis()));
        if (old != null) previous.put(player, old.result);
    }

    public BenchmarkResult get(UUID player) {
        CachedResult cached = cache.get(player);
        // Expiry uses a strict comparison: with a duration of 300000, an entry stored 300000 ms
        // ago is still returned, and one stored 300001 ms ago is not.
        if (cached == null || cached.expired(duration)) return null;
        return cached.result;
    }

    public BenchmarkResult latest(UUID player) {
        CachedResult cached = cache.get(player);
        return cached != null ? cached.result : null;
    }

    public BenchmarkResult previous(UUID player) {
        return previous.get(player);
    }

    public void invalidate(UUID player) {
        CachedResult old = cache.remove(player);
        if (old != null) previous.put(player, old.result);
    }

    /**
     * Unlike invalidate, this also drops previous results, so previous(...) returns null
     * afterwards.
     */
    public void invalidateAll() {
        cache.clear();
        previous.clear();
    }

    private void clean() {
        // Runs on the cleanup thread. Each expired entry is copied to previous before it is
        // removed, which keeps the displaced-result rule that store and invalidate follow.
        cache.entrySet().removeIf(e -> {
            if (!e.getValue().expired(duration)) return false;
            previous.put(e.getKey(), e.getValue().result);
            return true;
        });
    }

    public void shutdown() {
        cleanup.shutdown();
        try {
            if (!cleanup.awaitTermination(5, TimeUnit.SECONDS)) cleanup.shutdownNow();
        } catch (InterruptedException e) {
            cleanup.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private static class CachedResult {
        final BenchmarkResult result;
        final long time;

        CachedResult(BenchmarkResult result, long time) {
            this.result = result;
            this.time = time;
        }

        boolean expired(long duration) {
            return System.currentTimeMillis() - time > duration;
        }
    }
}
