/*
 * Stand-in for Paper's API: an interface, because the bStats jar calls runTask as an interface
 * method. Tasks run on the server thread at its ticks.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /**
     * Safe to call from any thread; the task runs at the next tick.
     */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
