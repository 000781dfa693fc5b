/*
 * Stand-in for Paper's API: the server console, which holds every permission.
 */
package org.bukkit.command;

import org.bukkit.Server;

public final class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(final Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(final String message) {
        server.print(message);
    }

    /**
     * True even for nodes that default to false, which Paper's console lacks.
     */
    @Override
    public boolean hasPermission(final String permission) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
