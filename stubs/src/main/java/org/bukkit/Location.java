/*
 * Stand-in for Paper's API: a point in a world with the look angles of whoever stands there.
 */
package org.bukkit;

import org.bukkit.util.Vector;

public final class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(final World world, final double x, final double y, final double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(final World world, final double x, final double y, final double z,
                    final float yaw, final float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    /**
     * The unit look vector: yaw 0 faces +Z and turns towards -X, pitch 90 faces straight down.
     */
    public Vector getDirection() {
        final double yawRad = Math.toRadians(yaw);
        final double pitchRad = Math.toRadians(pitch);
        final double horizontal = Math.cos(pitchRad);
        return new Vector(-horizontal * Math.sin(yawRad), -Math.sin(pitchRad), horizontal * Math.cos(yawRad));
    }
}
