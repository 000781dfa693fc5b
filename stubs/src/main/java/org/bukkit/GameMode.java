/*
 * Stand-in for Paper's API.
 */
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
