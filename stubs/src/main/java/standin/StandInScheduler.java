// Stand-in for the Paper server's scheduler (not Paper's code): a tick is 50 ms; sync tasks run on
// the one server thread, async ones on a small pool.
package standin;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private static final long TICK_MS = 50;

    private volatile Thread serverThread;
    private final ScheduledThreadPoolExecutor sync = new ScheduledThreadPoolExecutor(1, task -> {
        serverThread = new Thread(task, "Server thread");
        return serverThread;
    });
    private final ScheduledThreadPoolExecutor async = new ScheduledThreadPoolExecutor(4, task -> {
        Thread thread = new Thread(task, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Integer, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private BukkitTask schedule(ScheduledExecutorService executor, Plugin plugin, Runnable task, long delay, long period) {
        // As on the server, a plugin that is disabled, or is being disabled, schedules nothing.
        if (plugin instanceof JavaPlugin javaPlugin && !javaPlugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " tried to schedule a task while disabled");
        }
        int id = ids.incrementAndGet();
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Logger.getLogger(plugin.getName()).log(Level.WARNING, "Task #" + id + " generated an exception", t);
            } finally {
                if (period < 0) {
                    tasks.remove(id);
                }
            }
        };
        ScheduledFuture<?> future = period < 0
                ? executor.schedule(guarded, Math.max(0, delay) * TICK_MS, TimeUnit.MILLISECONDS)
                : executor.scheduleAtFixedRate(guarded, Math.max(0, delay) * TICK_MS, Math.max(1, period) * TICK_MS, TimeUnit.MILLISECONDS);
        tasks.put(id, future);
        return new BukkitTask() {
            @Override
            public int getTaskId() {
                return id;
            }

            @Override
            public void cancel() {
                cancelTask(id);
            }

            @Override
            public boolean isCancelled() {
                return future.isCancelled();
            }
        };
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(sync, plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(sync, plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(sync, plugin, task, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(async, plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(async, plugin, task, delay, period);
    }

    @Override
    public void cancelTask(int taskId) {
        ScheduledFuture<?> future = tasks.remove(taskId);
        if (future != null) {
            future.cancel(false);
        }
    }

    /** Runs the call on the server thread and waits for it, as the server does with commands and moves. */
    public <T> T callSync(Callable<T> call) {
        try {
            return Thread.currentThread() == serverThread ? call.call() : sync.submit(call).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the last tick: tasks already due still run, later and repeating ones are dropped. */
    public void shutdown() throws InterruptedException {
        tasks.values().forEach(future -> {
            if (future.getDelay(TimeUnit.MILLISECONDS) > 0) {
                future.cancel(false);
            }
        });
        sync.shutdown();
        sync.awaitTermination(10, TimeUnit.SECONDS);
        async.shutdownNow();
    }
}
