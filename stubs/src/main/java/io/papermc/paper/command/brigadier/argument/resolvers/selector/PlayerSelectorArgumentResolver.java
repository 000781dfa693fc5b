/*
 * Stand-in for Paper's API: a parsed player argument, resolved when the command runs.
 */
package io.papermc.paper.command.brigadier.argument.resolvers.selector;

import java.util.List;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import org.bukkit.entity.Player;

@FunctionalInterface
public interface PlayerSelectorArgumentResolver {
    List<Player> resolve(CommandSourceStack source);
}
