package org.melvavo.LanternXR.util;

import java.util.Deque;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.melvavo.LanternXR.model.BlockPos;
import org.melvavo.LanternXR.model.PositionSnapshot;

/**
 * Measures how open an ore block is to the air around it and whether a player could have seen it.
 */
public final class ExposureChecker {

    /**
     * Nearest air is searched this many face steps out; findNearestAirDistance returns one more
     * when none is found.
     */
    private static final int MAX_AIR_SEARCH_DISTANCE = 5;

    /**
     * Recorded positions are at the feet; sight starts at the eyes.
     */
    private static final double EYE_HEIGHT = 1.62;

    /**
     * Sight lines are sampled this often per block, fine enough not to step over a block.
     */
    private static final int SAMPLES_PER_BLOCK = 10;

    private ExposureChecker() {
    }

    public static int countExposedSides(final Block block) {
        int exposed = 0;
        for (final int[] offset : BlockPos.FACE_OFFSETS) {
            if (block.getWorld().getBlockAt(
                    block.getX() + offset[0], block.getY() + offset[1], block.getZ() + offset[2])
                    .getType().isAir()) {
                exposed++;
            }
        }
        return exposed;
    }

    /**
     * Distance in face steps, so an air block beside the ore is 1 and one diagonal to it is 2.
     * Each shell of that distance is searched before the next one out.
     */
    public static int findNearestAirDistance(final Block block) {
        final World world = block.getWorld();
        for (int distance = 1; distance <= MAX_AIR_SEARCH_DISTANCE; distance++) {
            for (int dx = -distance; dx <= distance; dx++) {
                final int restX = distance - Math.abs(dx);
                for (int dy = -restX; dy <= restX; dy++) {
                    final int dz = restX - Math.abs(dy);
                    if (world.getBlockAt(block.getX() + dx, block.getY() + dy, block.getZ() + dz).getType().isAir()
                            || world.getBlockAt(block.getX() + dx, block.getY() + dy, block.getZ() - dz)
                                .getType().isAir()) {
                        return distance;
                    }
                }
            }
        }
        return MAX_AIR_SEARCH_DISTANCE + 1;
    }

    /**
     * True when, from some recorded position within maxDistance blocks, the line from the eyes to
     * the ore's centre reaches the ore without passing through a solid block.
     */
    public static boolean wasVisibleFromPositions(
            final Block ore, final Deque<PositionSnapshot> positions, final int maxDistance) {
        final double oreX = ore.getX() + 0.5;
        final double oreY = ore.getY() + 0.5;
        final double oreZ = ore.getZ() + 0.5;
        for (final PositionSnapshot position : positions) {
            final double dx = oreX - position.getX();
            final double dy = oreY - position.getY() - EYE_HEIGHT;
            final double dz = oreZ - position.getZ();
            final double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (length <= maxDistance
                    && isSightClear(ore, position.getX(), position.getY() + EYE_HEIGHT, position.getZ(), dx, dy, dz,
                        (int) Math.ceil(length * SAMPLES_PER_BLOCK))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSightClear(final Block ore, final double eyeX, final double eyeY, final double eyeZ,
                                        final double dx, final double dy, final double dz, final int samples) {
        for (int i = 0; i <= samples; i++) {
            final double t = samples == 0 ? 1 : (double) i / samples;
            final int x = (int) Math.floor(eyeX + dx * t);
            final int y = (int) Math.floor(eyeY + dy * t);
            final int z = (int) Math.floor(eyeZ + dz * t);
            if (x == ore.getX() && y == ore.getY() && z == ore.getZ()) {
                return true;
            }
            if (ore.getWorld().getBlockAt(x, y, z).getType().isSolid()) {
                return false;
            }
        }
        return true;
    }
}
