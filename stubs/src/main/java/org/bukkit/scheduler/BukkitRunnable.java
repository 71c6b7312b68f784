// Stand-in for the Paper server API: a Runnable that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized boolean isCancelled() {
        // Before scheduling, this returns false, unlike Bukkit, which throws
        // IllegalStateException.
        return task != null && task.isCancelled();
    }

    public synchronized void cancel() {
        if (task == null) {
            throw new IllegalStateException("Not scheduled yet");
        }
        task.cancel();
    }

    public synchronized BukkitTask runTask(Plugin plugin) {
        return setup(Bukkit.getScheduler().runTask(plugin, this));
    }

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) {
        return setup(Bukkit.getScheduler().runTaskLater(plugin, this, delay));
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return setup(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period));
    }

    private BukkitTask setup(BukkitTask scheduled) {
        if (task != null) {
            scheduled.cancel();
            throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        }
        task = scheduled;
        return scheduled;
    }
}
