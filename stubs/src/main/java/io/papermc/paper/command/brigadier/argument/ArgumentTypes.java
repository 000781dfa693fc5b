/*
 * Stand-in for Paper's API.
 */
package io.papermc.paper.command.brigadier.argument;

import java.util.List;

import com.mojang.brigadier.arguments.ArgumentType;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ArgumentTypes {
    private ArgumentTypes() {
    }

    /**
     * A player name, matched against the online players when resolved; no match gives an empty
     * list.
     */
    public static ArgumentType<PlayerSelectorArgumentResolver> player() {
        return name -> source -> {
            final Player player = Bukkit.getServer().getPlayerExact(name);
            return player == null ? List.of() : List.of(player);
        };
    }
}
