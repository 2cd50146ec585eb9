/*
 * Stand-in server's scheduler (stubs/), not a real server's: tasks that plug-ins hand in from any
 * thread run on the main thread, the one that calls tick, at the tick they are due. A cancelled
 * task, or one whose plug-in is disabled, is dropped. Each tick's start and duration are kept for
 * 15 minutes; the server's TPS and tick time, and the stand-in spark's figures, are measured from
 * them.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {

    private static final int HISTORY = 20 * 60 * 15;

    private final Logger logger;
    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    /** Start (System.nanoTime) and duration (ms) of tick number n, at index n % HISTORY. */
    private final long[] starts = new long[HISTORY];
    private final double[] durations = new double[HISTORY];
    private long firstStart;
    private volatile long ticks;

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException(plugin.getName() + " may not schedule tasks while disabled");
        }
        Task task = new Task(plugin, runnable, ticks + Math.max(1, delay), period);
        added.add(task);
        return task;
    }

    /** Runs one tick on the calling thread, which is the main thread. */
    public void tick() {
        long start = System.nanoTime();
        long tick = ticks + 1;
        for (Task task; (task = added.poll()) != null; ) {
            tasks.add(task);
        }
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (task.cancelled || !task.plugin.isEnabled()) {
                it.remove();
                continue;
            }
            if (task.due > tick) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable e) {
                logger.log(Level.WARNING, "A task of " + task.plugin.getName() + " failed", e);
            }
            if (task.period > 0) {
                task.due = tick + task.period;
            } else {
                it.remove();
            }
        }
        record(start, System.nanoTime());
        ticks = tick;
    }

    private synchronized void record(long start, long end) {
        if (ticks == 0) {
            firstStart = start;
        }
        int i = (int) (ticks % HISTORY);
        starts[i] = start;
        durations[i] = (end - start) / 1e6;
    }

    /** Ticks per second over the last windowMs, at most the 20 a second that the server aims at (also before the first tick). */
    public synchronized double ticksPerSecond(long windowMs) {
        long now = System.nanoTime();
        long from = Math.max(now - windowMs * 1_000_000L, firstStart);
        if (ticks == 0 || now <= from) {
            return 20;
        }
        return Math.min(20, tickTimes(windowMs).length / ((now - from) / 1e9));
    }

    /** Durations in ms of the ticks that started in the last windowMs. */
    public synchronized double[] tickTimes(long windowMs) {
        long from = System.nanoTime() - windowMs * 1_000_000L;
        List<Double> times = new ArrayList<>();
        for (long n = ticks - 1; n >= 0 && n >= ticks - HISTORY && starts[(int) (n % HISTORY)] >= from; n--) {
            times.add(durations[(int) (n % HISTORY)]);
        }
        return times.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long due, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
