package org.melvavo.LanternXR.model;

import org.bukkit.Location;

/**
 * Immutable block coordinates with value equality, so positions can serve as map keys and set
 * members.
 */
public final class BlockPos {

    /**
     * The six face neighbours: east, west, up, down, south, north.
     */
    public static final int[][] FACE_OFFSETS = {
        {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private final int x;
    private final int y;
    private final int z;

    private BlockPos(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The block the location lies in, so a player at x = -0.5 stands in block -1.
     */
    public static BlockPos of(final Location location) {
        return new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public static BlockPos of(final int x, final int y, final int z) {
        return new BlockPos(x, y, z);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public double distanceSquared(final BlockPos other) {
        final double dx = x - other.x;
        final double dy = y - other.y;
        final double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(final BlockPos other) {
        return Math.sqrt(distanceSquared(other));
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof BlockPos other && x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }
}
