/*
 * Stand-in for Paper's API: who runs a command.
 */
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public final class CommandSourceStack {
    private final CommandSender sender;

    public CommandSourceStack(final CommandSender sender) {
        this.sender = sender;
    }

    public CommandSender getSender() {
        return sender;
    }
}
