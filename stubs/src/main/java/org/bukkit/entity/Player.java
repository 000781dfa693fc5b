/*
 * Stand-in for Paper's API: an online player, driven by the console server or a test instead of
 * a game client.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.BlockBreakEvent;

public final class Player implements CommandSender {
    private static final double EYE_HEIGHT = 1.62;

    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final Set<String> grantedPermissions = new HashSet<>();
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Location location;

    public Player(final Server server, final String name, final Location location) {
        this.server = server;
        this.name = name;
        // The offline-mode UUID, so the same name always gets the same id.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(final boolean op) {
        this.op = op;
    }

    public void grantPermission(final String permission) {
        grantedPermissions.add(permission);
    }

    /**
     * A granted node always holds; any other node follows its default in the plugins' plugin.yml.
     */
    @Override
    public boolean hasPermission(final String permission) {
        return grantedPermissions.contains(permission)
            || server.getPluginManager().hasDefaultPermission(permission, op);
    }

    @Override
    public void sendMessage(final String message) {
        server.print("[" + name + "] " + message);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(final GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public Location getLocation() {
        return location;
    }

    public Location getEyeLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY() + EYE_HEIGHT, location.getZ(),
            location.getYaw(), location.getPitch());
    }

    public void teleport(final Location destination) {
        this.location = destination;
    }

    /**
     * Fires BlockBreakEvent; the block turns to air unless a listener cancelled the event.
     */
    public boolean breakBlock(final Block block) {
        final BlockBreakEvent event = new BlockBreakEvent(block, this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        block.setType(Material.AIR);
        return true;
    }
}
