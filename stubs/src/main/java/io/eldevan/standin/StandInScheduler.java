// Stand-in for the Paper server API: the scheduler; every task (async ones too) runs inside tick(), in due order.
package io.eldevan.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final Queue<Task> pending = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final Consumer<? super BukkitTask> consumer;
        private final boolean sync;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, Consumer<? super BukkitTask> consumer, boolean sync, long period, long nextRun) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.consumer = consumer;
            this.sync = sync;
            this.period = period;
            this.nextRun = nextRun;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** The number of ticks run so far. */
    public long currentTick() {
        return currentTick;
    }

    /** One server tick: runs every task that is due, oldest due first; tasks added meanwhile wait for the next tick. */
    public void tick() {
        currentTick++;
        for (Task t; (t = pending.poll()) != null; ) {
            tasks.add(t);
        }
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) {
            if (t.cancelled) {
                tasks.remove(t);
            } else if (t.nextRun <= currentTick) {
                due.add(t);
            }
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) {
                tasks.remove(t);
                continue;
            }
            try {
                if (t.runnable != null) {
                    // Asynchronous tasks run here too, on the thread calling tick() and in due
                    // order with the synchronous ones, whereas Bukkit runs them on a separate
                    // thread pool.
                    t.runnable.run();
                } else {
                    t.consumer.accept(t);
                }
            } catch (Throwable e) {
                t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
            }
            if (t.period > 0 && !t.cancelled) {
                t.nextRun = currentTick + t.period;
            } else {
                tasks.remove(t);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, Consumer<? super BukkitTask> consumer, long delay, long period, boolean sync) {
        // A null plug-in gives IllegalStateException here, where Bukkit throws
        // IllegalArgumentException, and a disabled one gives IllegalStateException rather than
        // Bukkit's IllegalPluginAccessException.
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task t = new Task(ids.incrementAndGet(), plugin, runnable, consumer, sync, period, currentTick + Math.max(0, delay));
        pending.add(t);
        return t;
    }

    private static long timerPeriod(long period) {
        return period == 0 ? 1 : Math.max(-1, period);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, null, 0, -1, true);
    }

    @Override
    public void runTask(Plugin plugin, Consumer<? super BukkitTask> task) {
        schedule(plugin, null, task, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, null, delay, -1, true);
    }

    @Override
    public void runTaskLater(Plugin plugin, Consumer<? super BukkitTask> task, long delay) {
        schedule(plugin, null, task, delay, -1, true);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, null, delay, timerPeriod(period), true);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, null, task, delay, timerPeriod(period), true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, null, 0, -1, false);
    }

    @Override
    public void runTaskAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task) {
        schedule(plugin, null, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, null, delay, -1, false);
    }

    @Override
    public void runTaskLaterAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task, long delay) {
        schedule(plugin, null, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, null, delay, timerPeriod(period), false);
    }

    @Override
    public void runTaskTimerAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, null, task, delay, timerPeriod(period), false);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : pending) {
            if (t.owner == plugin) {
                t.cancel();
            }
        }
        for (Task t : tasks) {
            if (t.owner == plugin) {
                t.cancel();
            }
        }
    }
}
