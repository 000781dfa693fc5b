/*
 * Stand-in for Paper's API.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Lacks Bukkit's join message and HandlerList.
 */
public final class PlayerJoinEvent extends Event {
    private final Player player;

    public PlayerJoinEvent(final Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
