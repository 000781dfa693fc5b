/*
 * Per-player mutable state for mining analysis and violation tracking: counters, the last ore
 * found, and several bounded collections. Each collection has a size cap; the deques and list drop
 * their oldest entry when full, the recent-ore set drops its earliest insertion, and the two maps
 * evict an arbitrary entry. onOreFound resets the per-ore tracking so those values describe mining
 * since the latest ore, while totals, hidden-ore counts, exposure snapshots, mining data history
 * and the violation level carry on. No access is synchronized, so concurrent use from several
 * threads is not guarded here.
 */
package org.melvavo.LanternXR.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

public final class PlayerSession {

    /**
     * Each add method checks size before inserting, so the collections never grow past these
     * counts through this class's own methods.
     */
    private static final int MAX_POSITION_HISTORY = 100;
    private static final int MAX_BREAK_HISTORY = 50;
    private static final int MAX_RECENT_ORES = 32;
    private static final int MAX_WALL_LOOK_ENTRIES = 64;
    private static final int MAX_EXPOSURE_SNAPSHOTS = 64;
    private static final int MAX_MINING_DATA_HISTORY = 20;

    private final UUID playerUuid;
    /**
     * Wall-clock milliseconds at construction.
     */
    private final long sessionStart;

    private int stoneBlocksBroken;
    private BlockPos lastOrePosition;
    private long lastOreTime;
    /**
     * LinkedHashSet keeps insertion order, so the iterator's first element is the oldest and is
     * the one evicted; re-adding an existing position does not move it to the end.
     */
    private final Set<BlockPos> recentOrePositions;

    /**
     * HashMap has no ordering, so eviction takes whichever key iteration yields first.
     */
    private final Map<BlockPos, WallLookData> wallLookMap;

    private final Map<BlockPos, OreExposureSnapshot> oreExposureSnapshots;

    private final Deque<PositionSnapshot> positionHistory;
    private final Deque<BlockPos> breakHistory;

    /**
     * Oldest entry at index 0; remove(0) shifts the rest, which stays cheap at a cap of 20.
     */
    private final List<MiningData> miningDataHistory;


    private int totalOresFound;
    private int hiddenOresFound;
    private int consecutiveHiddenFinds;
    private double positionAtLastOreX;
    private double positionAtLastOreY;
    private double positionAtLastOreZ;
    /**
     * Distinguishes "no position recorded" from a real position at 0, 0, 0, since the three
     * doubles default to zero.
     */
    private boolean hasPositionAtLastOre;
    private int straightDigCount;

    // Violation tracking
    private int violationLevel;
    private float lastConfidence;
    private long lastViolationTime;

    public PlayerSession(final UUID playerUuid) {
        this.playerUuid = playerUuid;
        this.sessionStart = System.currentTimeMillis();
        this.stoneBlocksBroken = 0;
        // These capacities are only initial sizes; the limits are enforced by the add methods.
        this.recentOrePositions = new LinkedHashSet<>(MAX_RECENT_ORES);
        this.wallLookMap = new HashMap<>(MAX_WALL_LOOK_ENTRIES);
        this.oreExposureSnapshots = new HashMap<>(MAX_EXPOSURE_SNAPSHOTS);
        this.positionHistory = new ArrayDeque<>(MAX_POSITION_HISTORY);
        this.breakHistory = new ArrayDeque<>(MAX_BREAK_HISTORY);
        this.miningDataHistory = new ArrayList<>(MAX_MINING_DATA_HISTORY);
        this.violationLevel = 0;
        this.lastConfidence = 0.0f;
        this.lastViolationTime = 0;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public long getSessionStart() {
        return sessionStart;
    }

    public int getStoneBlocksBroken() {
        return stoneBlocksBroken;
    }

    public void incrementStoneBlocksBroken() {
        this.stoneBlocksBroken++;
    }

    public void resetStoneBlocksBroken() {
        this.stoneBlocksBroken = 0;
    }

    public BlockPos getLastOrePosition() {
        return lastOrePosition;
    }

    public void setLastOrePosition(final BlockPos position) {
        this.lastOrePosition = position;
    }

    public long getLastOreTime() {
        return lastOreTime;
    }

    public void setLastOreTime(final long time) {
        this.lastOreTime = time;
    }

    public Set<BlockPos> getRecentOrePositions() {
        return Collections.unmodifiableSet(recentOrePositions);
    }

    /**
     * With 32 positions held, adding a 33rd first removes the earliest-inserted one. If the new
     * position is already in the set, the oldest is still removed and the set ends with 31.
     */
    public void addRecentOrePosition(final BlockPos position) {
        if (recentOrePositions.size() >= MAX_RECENT_ORES) {
            final Iterator<BlockPos> iter = recentOrePositions.iterator();
            if (iter.hasNext()) {
                iter.next();
                iter.remove();
            }
        }
        recentOrePositions.add(position);
    }

    public void clearRecentOrePositions() {
        recentOrePositions.clear();
    }

    public WallLookData getWallLookData(final BlockPos position) {
        return wallLookMap.get(position);
    }

    /**
     * An existing entry gets a duration tick and the new angle passed to updateMinAngle; only a
     * new position can trigger eviction, so updates never drop other entries.
     */
    public void addOrUpdateWallLook(final BlockPos position, final float angle) {
        final WallLookData existing = wallLookMap.get(position);
        if (existing != null) {
            existing.addDurationTick();
            existing.updateMinAngle(angle);
        } else {
            if (wallLookMap.size() >= MAX_WALL_LOOK_ENTRIES) {
                // Evict an arbitrary entry to stay within the cap
                final BlockPos first = wallLookMap.keySet().iterator().next();
                wallLookMap.remove(first);
            }
            wallLookMap.put(position, new WallLookData(position, angle));
        }
    }

    /**
     * Has no effect for a position without an entry, so addOrUpdateWallLook must run first for the
     * count to be kept.
     */
    public void incrementWallLookCount(final BlockPos position) {
        final WallLookData data = wallLookMap.get(position);
        if (data != null) {
            data.incrementLookCount();
        }
    }

    /**
     * True while an entry exists, which lasts until eviction, clearWallLookData or onOreFound.
     */
    public boolean wasLookedThroughWall(final BlockPos position) {
        return wallLookMap.containsKey(position);
    }

    public void clearWallLookData() {
        wallLookMap.clear();
    }

    /**
     * The size check runs before the put, so storing a snapshot for a position already present
     * while at the cap can still evict another entry.
     */
    public void addOreExposureSnapshot(final OreExposureSnapshot snapshot) {
        if (oreExposureSnapshots.size() >= MAX_EXPOSURE_SNAPSHOTS) {
            // Evict an arbitrary entry to stay within the cap
            final BlockPos first = oreExposureSnapshots.keySet().iterator().next();
            oreExposureSnapshots.remove(first);
        }
        oreExposureSnapshots.put(snapshot.getOrePosition(), snapshot);
    }

    public OreExposureSnapshot getOreExposureSnapshot(final BlockPos position) {
        return oreExposureSnapshots.get(position);
    }

    public boolean hasOreExposureSnapshot(final BlockPos position) {
        return oreExposureSnapshots.containsKey(position);
    }

    public void removeOreExposureSnapshot(final BlockPos position) {
        oreExposureSnapshots.remove(position);
    }

    public void clearOreExposureSnapshots() {
        oreExposureSnapshots.clear();
    }


    public void addPositionSnapshot(final PositionSnapshot snapshot) {
        if (positionHistory.size() >= MAX_POSITION_HISTORY) {
            positionHistory.removeFirst();
        }
        positionHistory.addLast(snapshot);
    }

    /**
     * Returns the live deque, not a copy; changes made through it bypass the cap in
     * addPositionSnapshot, and the same holds for getBreakHistory.
     */
    public Deque<PositionSnapshot> getPositionHistory() {
        return positionHistory;
    }

    public void addBreakPosition(final BlockPos position) {
        if (breakHistory.size() >= MAX_BREAK_HISTORY) {
            breakHistory.removeFirst();
        }
        breakHistory.addLast(position);
    }

    public Deque<BlockPos> getBreakHistory() {
        return breakHistory;
    }

    public void clearBreakHistory() {
        breakHistory.clear();
    }

    /**
     * Keeps the 20 most recent records; adding a 21st removes the one at index 0, the oldest.
     */
    public void addMiningData(final MiningData data) {
        if (miningDataHistory.size() >= MAX_MINING_DATA_HISTORY) {
            miningDataHistory.remove(0);
        }
        miningDataHistory.add(data);
    }

    /**
     * Read-only view of the live list, so later additions show through it.
     */
    public List<MiningData> getMiningDataHistory() {
        return Collections.unmodifiableList(miningDataHistory);
    }

    public void clearMiningDataHistory() {
        miningDataHistory.clear();
    }

    public int getTotalOresFound() {
        return totalOresFound;
    }

    public void incrementTotalOresFound() {
        totalOresFound++;
    }

    public int getHiddenOresFound() {
        return hiddenOresFound;
    }

    public void incrementHiddenOresFound() {
        hiddenOresFound++;
    }

    public int getConsecutiveHiddenFinds() {
        return consecutiveHiddenFinds;
    }

    public void incrementConsecutiveHiddenFinds() {
        consecutiveHiddenFinds++;
    }

    public void resetConsecutiveHiddenFinds() {
        consecutiveHiddenFinds = 0;
    }

    /**
     * Share of counted ores that were hidden, e.g. 3 hidden of 12 gives 0.25; returns 0 when no
     * ores are counted instead of dividing by zero.
     */
    public float getHiddenOreRatio() {
        if (totalOresFound == 0) {
            return 0.0f;
        }
        return (float) hiddenOresFound / totalOresFound;
    }

    public boolean hasPositionAtLastOre() {
        return hasPositionAtLastOre;
    }

    public double getPositionAtLastOreX() {
        return positionAtLastOreX;
    }

    public double getPositionAtLastOreY() {
        return positionAtLastOreY;
    }

    public double getPositionAtLastOreZ() {
        return positionAtLastOreZ;
    }

    /**
     * A null location clears the flag but leaves the old coordinates in place, so check
     * hasPositionAtLastOre before reading them.
     */
    public void setPositionAtLastOre(final Location location) {
        if (location != null) {
            this.positionAtLastOreX = location.getX();
            this.positionAtLastOreY = location.getY();
            this.positionAtLastOreZ = location.getZ();
            this.hasPositionAtLastOre = true;
        } else {
            this.hasPositionAtLastOre = false;
        }
    }

    public int getStraightDigCount() {
        return straightDigCount;
    }

    public void incrementStraightDigCount() {
        straightDigCount++;
    }

    public void resetStraightDigCount() {
        straightDigCount = 0;
    }

    public int getViolationLevel() {
        return violationLevel;
    }

    /**
     * Also stamps the time; decrementViolationLevel does not touch it and stops at zero.
     */
    public void incrementViolationLevel() {
        violationLevel++;
        lastViolationTime = System.currentTimeMillis();
    }

    public void decrementViolationLevel() {
        if (violationLevel > 0) {
            violationLevel--;
        }
    }

    /**
     * Accepts any value, including negative; the time is stamped only for positive levels, so
     * setting 0 keeps the previous timestamp.
     */
    public void setViolationLevel(final int level) {
        this.violationLevel = level;
        if (level > 0) {
            this.lastViolationTime = System.currentTimeMillis();
        }
    }

    public long getLastViolationTime() {
        return lastViolationTime;
    }

    public void setLastViolationTime(final long time) {
        this.lastViolationTime = time;
    }

    public float getLastConfidence() {
        return lastConfidence;
    }

    public void setLastConfidence(final float confidence) {
        this.lastConfidence = confidence;
    }

    /**
     * The recent-ore set is cleared and then holds only this ore. A null playerLocation marks the
     * position at this ore as absent. Hidden-ore counters, exposure snapshots and mining data are
     * not updated here, so callers update those separately.
     */
    public void onOreFound(final BlockPos orePosition, final Location playerLocation) {
        lastOrePosition = orePosition;
        lastOreTime = System.currentTimeMillis();
        setPositionAtLastOre(playerLocation);
        stoneBlocksBroken = 0;
        straightDigCount = 0;

        clearRecentOrePositions();
        addRecentOrePosition(orePosition);

        clearWallLookData();

        clearBreakHistory();
    }
}
