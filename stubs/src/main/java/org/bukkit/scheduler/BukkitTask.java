/*
 * Stand-in for Paper's API: a handle to a scheduled task; neither the plugin nor bStats asks
 * anything of it.
 */
package org.bukkit.scheduler;

public interface BukkitTask {
}
