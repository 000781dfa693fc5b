/*
 * Stand-in for Paper's API: walks, in order, every block that the look ray from a location
 * crosses, starting with the block the ray starts in.
 */
package org.bukkit.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class BlockIterator implements Iterator<Block> {
    private final World world;
    private final int maxDistance;
    private final int[] block = new int[3];
    private final int[] step = new int[3];
    // Ray length at which the ray next crosses a block face on each axis, and the length one whole
    // block takes on that axis.
    private final double[] nextCrossing = new double[3];
    private final double[] crossingLength = new double[3];
    private double distance;

    public BlockIterator(final Location start, final double yOffset, final int maxDistance) {
        this.world = start.getWorld();
        this.maxDistance = maxDistance;
        final Vector direction = start.getDirection();
        final double[] origin = {start.getX(), start.getY() + yOffset, start.getZ()};
        final double[] dir = {direction.getX(), direction.getY(), direction.getZ()};
        for (int axis = 0; axis < 3; axis++) {
            block[axis] = (int) Math.floor(origin[axis]);
            if (Math.abs(dir[axis]) < 1e-9) {
                step[axis] = 0;
                nextCrossing[axis] = Double.POSITIVE_INFINITY;
                crossingLength[axis] = Double.POSITIVE_INFINITY;
            } else {
                step[axis] = dir[axis] > 0 ? 1 : -1;
                final double face = dir[axis] > 0 ? block[axis] + 1 : block[axis];
                nextCrossing[axis] = (face - origin[axis]) / dir[axis];
                crossingLength[axis] = 1.0 / Math.abs(dir[axis]);
            }
        }
    }

    @Override
    public boolean hasNext() {
        return distance <= maxDistance;
    }

    @Override
    public Block next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final Block current = world.getBlockAt(block[0], block[1], block[2]);
        int axis = 0;
        for (int i = 1; i < 3; i++) {
            if (nextCrossing[i] < nextCrossing[axis]) {
                axis = i;
            }
        }
        distance = nextCrossing[axis];
        block[axis] += step[axis];
        nextCrossing[axis] += crossingLength[axis];
        return current;
    }
}
