/*
 * Stand-in for Paper's API: fired before a player's break turns the block to air.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Carries no drop or experience settings, unlike Paper's event, which has setDropItems and
 * setExpToDrop.
 */
public final class BlockBreakEvent extends Event implements Cancellable {
    private final Block block;
    private final Player player;
    private boolean cancelled;

    public BlockBreakEvent(final Block block, final Player player) {
        this.block = block;
        this.player = player;
    }

    public Block getBlock() {
        return block;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }
}
