package dev.solvatia.util;

import dev.solvatia.SolvaTia;
import org.bukkit.plugin.IllegalPluginAccessException;

/** Main-thread scheduling through the Bukkit scheduler. */
public final class Tasks {
    /** A repeating task that can be stopped. */
    public interface Task {
        void cancel();
    }

    private final SolvaTia plugin;

    public Tasks(SolvaTia plugin) {
        this.plugin = plugin;
    }

    /** Runs the action on the main thread. A refused task (plugin disabled) throws IllegalStateException. */
    public void global(Runnable action) {
        try {
            plugin.getServer().getScheduler().runTask(plugin, action);
        } catch (IllegalPluginAccessException refused) {
            throw new IllegalStateException("Task refused", refused);
        }
    }

    /** Delay and period are in ticks. */
    public Task globalTimer(Runnable action, long delay, long period) {
        try {
            return plugin.getServer().getScheduler().runTaskTimer(plugin, action, delay, period)::cancel;
        } catch (IllegalPluginAccessException refused) {
            throw new IllegalStateException("Task refused", refused);
        }
    }
}
