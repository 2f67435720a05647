// Stand-in for the Paper API (not Paper's code): BukkitTask, a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();

    boolean isCancelled();
}
