/*
 * Stand-in for Paper's API.
 */
package org.bukkit.command;

/**
 * Declares only four of Bukkit's many sender methods.
 */
public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    boolean isOp();

    String getName();
}
