/*
 * Stand-in for Paper's API.
 */
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    public BukkitTask runTaskTimer(final Plugin plugin, final long delay, final long period) {
        // Bukkit throws IllegalStateException if this runnable is already scheduled, but this stub
        // schedules it again.
        return Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
