/*
 * Exercises PlayerSession's bounded histories and the reset it does when an ore is found. The
 * first test overfills every history with 101 entries (0 to 100) and checks that each one keeps
 * only its newest entries. The second test loads per-segment counters and then checks that
 * onOreFound clears them, while lifetime totals and the violation level survive.
 */
package org.melvavo.LanternXR.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class PlayerSessionTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts from an empty session.
     */
    private final PlayerSession session = new PlayerSession(UUID.randomUUID());

    @Test
    void historiesKeepTheNewestEntriesUpToTheirCaps() {
        final World world = new World();
        // With values 0..100, caps of 32, 50, 100 and 20 keep 69..100, 51..100, 1..100 and
        // 81..100. The oldest kept entry is checked first, or checked for membership in the
        // unordered ore set.
        for (int i = 0; i <= 100; i++) {
            session.addRecentOrePosition(BlockPos.of(i, 0, 0));
            session.addBreakPosition(BlockPos.of(i, 0, 0));
            session.addPositionSnapshot(new PositionSnapshot(new Location(world, i, 0, 0), null));
            session.addMiningData(new MiningData.Builder().yLevel(i).build());
        }
        assertEquals(32, session.getRecentOrePositions().size());
        assertTrue(session.getRecentOrePositions().contains(BlockPos.of(69, 0, 0)));
        assertFalse(session.getRecentOrePositions().contains(BlockPos.of(68, 0, 0)));
        assertEquals(50, session.getBreakHistory().size());
        assertEquals(BlockPos.of(51, 0, 0), session.getBreakHistory().getFirst());
        assertEquals(100, session.getPositionHistory().size());
        assertEquals(1.0, session.getPositionHistory().getFirst().getX());
        assertEquals(20, session.getMiningDataHistory().size());
        // Index 1 of the feature array must hold the y level, so the oldest kept entry, built with
        // yLevel 81, reads 81.
        assertEquals(81f, session.getMiningDataHistory().get(0).toFeatureArray()[1]);
    }

    @Test
    void oreFoundStartsANewSegmentButKeepsTotalsAndViolations() {
        final BlockPos ore = BlockPos.of(5, 5, 5);
        session.incrementStoneBlocksBroken();
        session.incrementStraightDigCount();
        session.addBreakPosition(BlockPos.of(4, 5, 5));
        session.addRecentOrePosition(BlockPos.of(0, 0, 0));
        // Two looks at the same ore add one tick each and keep the smaller angle: 12 then 4 gives
        // 2 ticks and a minimum of 4.
        session.addOrUpdateWallLook(ore, 12f);
        session.addOrUpdateWallLook(ore, 4f);
        assertEquals(2, session.getWallLookData(ore).getTotalDurationTicks());
        assertEquals(4f, session.getWallLookData(ore).getMinAngle());
        session.addOreExposureSnapshot(new OreExposureSnapshot(ore, 0, 3));
        session.incrementTotalOresFound();
        session.incrementHiddenOresFound();
        session.setViolationLevel(2);

        // The location has a null world, so onOreFound may read only its coordinates. After the
        // call, the stone, straight-dig and break counts restart, the recent ores hold only this
        // ore and its wall-look entry is gone. The position at the ore is stored (z 3), and the
        // exposure snapshot stays.
        session.onOreFound(ore, new Location(null, 1, 2, 3));
        assertEquals(0, session.getStoneBlocksBroken());
        assertEquals(0, session.getStraightDigCount());
        assertTrue(session.getBreakHistory().isEmpty());
        assertEquals(Set.of(ore), session.getRecentOrePositions());
        assertNull(session.getWallLookData(ore));
        assertSame(ore, session.getLastOrePosition());
        assertTrue(session.hasPositionAtLastOre());
        assertEquals(3.0, session.getPositionAtLastOreZ());
        assertTrue(session.hasOreExposureSnapshot(ore));
        // One hidden ore out of one found gives a ratio of 1.
        assertEquals(1f, session.getHiddenOreRatio());
        assertEquals(2, session.getViolationLevel());
    }
}
