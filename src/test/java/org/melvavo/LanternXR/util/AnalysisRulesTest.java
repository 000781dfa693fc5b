package org.melvavo.LanternXR.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.melvavo.LanternXR.model.BlockPos;
import org.melvavo.LanternXR.model.PositionSnapshot;

/**
 * VeinChecker, PathAnalyzer and ExposureChecker on a stand-in world.
 */
class AnalysisRulesTest {
    /**
     * A new World for each test, so blocks filled in one test never leak into another.
     */
    private final World world = new World();

    private Deque<BlockPos> breaks(final int[]... positions) {
        final Deque<BlockPos> history = new ArrayDeque<>();
        for (int[] p : positions) {
            history.add(BlockPos.of(p[0], p[1], p[2]));
        }
        return history;
    }

    private Deque<PositionSnapshot> path(final double[]... positions) {
        final Deque<PositionSnapshot> history = new ArrayDeque<>();
        for (double[] p : positions) {
            history.add(new PositionSnapshot(new Location(world, p[0], p[1], p[2]), null));
        }
        return history;
    }

    @Test
    void veinRadiusDeepslateVariantsAndSizeCap() {
        final Set<BlockPos> recent = Set.of(BlockPos.of(0, 0, 0));
        // The radius is not checked per axis: (3,0,0) counts, but (2,2,2), only 2 on each axis,
        // does not. Its straight-line distance is √12 ≈ 3.46 and its step distance is 6, both
        // above 3.
        assertTrue(VeinChecker.isPartOfRecentVein(BlockPos.of(3, 0, 0), recent, 3));
        assertFalse(VeinChecker.isPartOfRecentVein(BlockPos.of(2, 2, 2), recent, 3));
        assertFalse(VeinChecker.isPartOfRecentVein(BlockPos.of(0, 0, 0), Set.of(), 3));

        // Iron ore is in the ore set but still stops the vein at (3,0,0), while the deepslate
        // diamond at (2,0,0) joins it, so the size is 3.
        final Set<Material> ores = EnumSet.of(Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE, Material.IRON_ORE);
        world.fill(0, 0, 0, 1, 0, 0, Material.DIAMOND_ORE);
        world.setTypeAt(2, 0, 0, Material.DEEPSLATE_DIAMOND_ORE);
        world.setTypeAt(3, 0, 0, Material.IRON_ORE);
        assertEquals(3, VeinChecker.calculateVeinSize(world.getBlockAt(0, 0, 0), ores));
        // A 5×5×5 cube holds 125 ore blocks, yet the count must stop at 64.
        world.fill(10, 10, 10, 14, 14, 14, Material.DIAMOND_ORE);
        assertEquals(64, VeinChecker.calculateVeinSize(world.getBlockAt(12, 12, 12), ores));
        // The start block is counted even though nothing was placed there, giving 1.
        assertEquals(1, VeinChecker.calculateVeinSize(world.getBlockAt(5, 5, 5), ores));
    }

    @Test
    void pathEfficiencyStraightDigsDirectionChangeAndLookAngle() {
        final BlockPos ore = BlockPos.of(6, 0, 0);
        assertEquals(0.6f, PathAnalyzer.calculatePathEfficiency(0, 0, 0, ore, path(new double[] {3, 4, 0})), 1e-6);
        // An empty history gives 0. A player at x 5.5, beside the ore at 6, gives 1 even with a
        // history entry far off at (0,9,0).
        assertEquals(0f, PathAnalyzer.calculatePathEfficiency(0, 0, 0, ore, path()));
        assertEquals(1f, PathAnalyzer.calculatePathEfficiency(5.5, 0, 0, ore, path(new double[] {0, 9, 0})));

        // Four breaks in a row along +x give 3 and a single break gives 0, matching the number of
        // one-block steps between breaks. Moving the first break off the line to y 5 drops the
        // result to 2.
        assertEquals(3, PathAnalyzer.calculateStraightDigDistance(
            breaks(new int[] {0, 0, 0}, new int[] {1, 0, 0}, new int[] {2, 0, 0}, new int[] {3, 0, 0}), ore, 45));
        assertEquals(2, PathAnalyzer.calculateStraightDigDistance(
            breaks(new int[] {0, 5, 0}, new int[] {1, 0, 0}, new int[] {2, 0, 0}, new int[] {3, 0, 0}), ore, 45));
        assertEquals(0, PathAnalyzer.calculateStraightDigDistance(breaks(new int[] {3, 0, 0}), ore, 45));

        final Deque<BlockPos> turn = breaks(new int[] {0, 0, 0}, new int[] {1, 0, 0}, new int[] {2, 0, 0});
        assertEquals(90f, PathAnalyzer.calculateDirectionChangeAngle(turn, BlockPos.of(1, 0, 5)), 1e-4);

        final Location eye = new Location(world, 0.5, 0, 0.5);
        // From the eye (0.5, 0, 0.5) to the ore's block centre (0.5, 0.5, 5.5) the offset is (0,
        // 0.5, 5), so the angle to +z is atan(0.5/5) = atan(0.1) ≈ 5.71°.
        assertEquals(Math.toDegrees(Math.atan(0.1)),
            PathAnalyzer.calculateLookAngleToOre(eye, new Vector(0, 0, 1), BlockPos.of(0, 0, 5)), 1e-4);
        // No look direction gives 180, the widest possible angle.
        assertEquals(180f, PathAnalyzer.calculateLookAngleToOre(eye, null, BlockPos.of(0, 0, 5)));
    }

    @Test
    void exposureNearestAirAndSightLines() {
        // The stone reaches 7 blocks out, so the nearest air is 8 away. A result of 6 is therefore
        // what the search reports when it finds no air.
        world.fill(-7, -7, -7, 7, 7, 7, Material.STONE);
        final var center = world.getBlockAt(0, 0, 0);
        assertEquals(0, ExposureChecker.countExposedSides(center));
        assertEquals(6, ExposureChecker.findNearestAirDistance(center));
        world.setTypeAt(1, 1, 0, Material.AIR);
        // The diagonal neighbour (1,1,0) counts as 2, not 1, and it is not a face, so it adds no
        // exposed side.
        assertEquals(2, ExposureChecker.findNearestAirDistance(center));
        world.setTypeAt(0, -1, 0, Material.AIR);
        world.setTypeAt(0, 0, 1, Material.AIR);
        assertEquals(2, ExposureChecker.countExposedSides(center));
        assertEquals(1, ExposureChecker.findNearestAirDistance(center));

        // Eyes at the ore's height, five blocks west of it, along an open corridor.
        world.fill(-5, 0, 0, -1, 0, 0, Material.AIR);
        // The feet are set 1.62 below y 0.5, so that adding the eye height puts the eyes level
        // with the ore's centre, 5 blocks away: inside range 15 but outside range 4.
        final Deque<PositionSnapshot> west = path(new double[] {-4.5, 0.5 - 1.62, 0.5});
        assertTrue(ExposureChecker.wasVisibleFromPositions(center, west, 15));
        assertFalse(ExposureChecker.wasVisibleFromPositions(center, west, 4));
        world.setTypeAt(-2, 0, 0, Material.STONE);
        // One stone block in the corridor at x −2 blocks the line of sight, and with no positions
        // at all nothing was seen.
        assertFalse(ExposureChecker.wasVisibleFromPositions(center, west, 15));
        assertFalse(ExposureChecker.wasVisibleFromPositions(center, path(), 15));
    }
}
