// Stand-in for the Bukkit/Spigot/Paper API (written for this project, not the real library).
package standin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * One main thread ("Server thread") for tasks, a tick being 50 ms (-Dstandin.tick-ms when the server starts), which
 * also ticks to measure its rate; a pool for async events.
 */
final class Scheduler implements BukkitScheduler {
    final ScheduledThreadPoolExecutor main;
    final ExecutorService async = Executors.newCachedThreadPool(r -> daemon(r, "Async Thread"));
    private final StandInServer server;
    private final Set<Task> tasks = ConcurrentHashMap.newKeySet();
    volatile Thread thread;
    private final long tick = Long.getLong("standin.tick-ms", 50);
    private final long[] ticks = new long[20];
    private int ticked;
    volatile double tps = 20;

    Scheduler(StandInServer server) {
        this.server = server;
        main = new ScheduledThreadPoolExecutor(1, r -> thread = daemon(r, "Server thread"));
        main.scheduleAtFixedRate(this::tick, tick, tick, TimeUnit.MILLISECONDS);
    }

    /** Main thread, each tick: tps becomes the rate over the last 20 ticks, at most 20, as a server reports it. */
    private void tick() {
        long now = System.nanoTime(), oldest = ticks[ticked % ticks.length];
        if (ticked >= ticks.length) tps = Math.min(20, ticks.length * 1e9 / (now - oldest));
        ticks[ticked++ % ticks.length] = now;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private final class Task implements BukkitTask, Runnable {
        final Plugin owner;
        final Runnable body;
        final boolean repeating;
        volatile boolean cancelled;
        volatile Future<?> future;

        Task(Plugin owner, Runnable body, boolean repeating) {
            this.owner = owner;
            this.body = body;
            this.repeating = repeating;
        }

        /** A failure is logged and a timer keeps running, as on a server. */
        @Override
        public void run() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable ex) {
                server.failure("Plugin " + owner.getDescription().getFullName() + " generated an exception while executing a task", ex);
            } finally {
                if (!repeating) tasks.remove(this);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
            if (future != null) future.cancel(false);
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, period >= 0);
        tasks.add(task);
        long wait = Math.max(0, delay) * tick;
        task.future = period >= 0 ? main.scheduleAtFixedRate(task, wait, Math.max(1, period) * tick, TimeUnit.MILLISECONDS)
                : main.schedule(task, wait, TimeUnit.MILLISECONDS);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, period); }
    @Override public void cancelTasks(Plugin plugin) { tasks.stream().filter(t -> t.owner == plugin).forEach(Task::cancel); }
}
