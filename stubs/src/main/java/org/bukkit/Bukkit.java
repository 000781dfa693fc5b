/*
 * Stand-in for Paper's API: the static front of the one running Server.
 */
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Each new Server takes the place of the last one, so tests can start a fresh server each.
     */
    public static void setServer(final Server newServer) {
        server = newServer;
    }

    public static Server getServer() {
        return server;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static String getName() {
        return server.getName();
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }
}
