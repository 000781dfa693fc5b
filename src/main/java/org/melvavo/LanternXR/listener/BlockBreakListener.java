/*
 * Turns block breaks into per-player mining samples and batches them through a prediction model.
 * Breaks of configured stone blocks record the break position and update a straight-dig streak.
 * They also snapshot the exposure of any neighbouring ore the first time it is bordered. Breaks of
 * configured ores either extend a recent vein or build one MiningData sample from the session, the
 * world and any stored snapshot. Once enough samples exist, the history is sent to the model and
 * cleared, and the blended confidence reaches the violation manager on the main server thread.
 */
package org.melvavo.LanternXR.listener;

import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.melvavo.LanternXR.LanternXR;
import org.melvavo.LanternXR.config.ConfigManager;
import org.melvavo.LanternXR.detection.ModelManager;
import org.melvavo.LanternXR.manager.SessionManager;
import org.melvavo.LanternXR.manager.ViolationManager;
import org.melvavo.LanternXR.model.BlockPos;
import org.melvavo.LanternXR.model.MiningData;
import org.melvavo.LanternXR.model.OreExposureSnapshot;
import org.melvavo.LanternXR.model.PlayerSession;
import org.melvavo.LanternXR.model.WallLookData;
import org.melvavo.LanternXR.util.ExposureChecker;
import org.melvavo.LanternXR.util.OreTypeMapper;
import org.melvavo.LanternXR.util.PathAnalyzer;
import org.melvavo.LanternXR.util.VeinChecker;

public final class BlockBreakListener implements Listener {

    /**
     * Tolerance in degrees handed to PathAnalyzer when it measures how far the player dug in a
     * straight line before reaching the ore.
     */
    private static final double STRAIGHT_DIG_ANGLE_TOLERANCE = 45.0;

    /**
     * Limit handed to ExposureChecker when it tests whether the ore could be seen from recorded
     * player positions.
     */
    private static final int VISIBILITY_CHECK_DISTANCE = 15;

    private final LanternXR plugin;
    private final SessionManager sessionManager;
    private final ModelManager modelManager;
    private final ViolationManager violationManager;
    private final ConfigManager config;

    public BlockBreakListener(LanternXR plugin) {
        this.plugin = plugin;
        this.sessionManager = plugin.getSessionManager();
        this.modelManager = plugin.getModelManager();
        this.violationManager = plugin.getViolationManager();
        this.config = plugin.getConfigManager();
    }

    /**
     * ignoreCancelled skips breaks that an earlier handler cancelled, and HIGH priority lets
     * lower-priority handlers cancel first.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();

        if (player.hasPermission("lanternxr.bypass")) {
            return;
        }

        // Players without a session are ignored; sessions are created on join by
        // PlayerSessionListener.
        Optional<PlayerSession> sessionOpt = sessionManager.getSession(player);
        if (sessionOpt.isEmpty()) {
            return;
        }

        PlayerSession session = sessionOpt.get();
        Block block = event.getBlock();
        Material blockType = block.getType();

        Set<Material> oreBlocks = config.getOreBlocks();
        Set<Material> stoneBlocks = config.getStoneBlocks();

        // The ore set is checked first, so a material listed in both sets is handled as ore.
        if (oreBlocks.contains(blockType)) {
            handleOreBreak(player, block, session);
        } else if (stoneBlocks.contains(blockType)) {
            handleStoneBreak(player, block, session);
        }
    }

    private void handleOreBreak(Player player, Block oreBlock, PlayerSession session) {
        BlockPos orePosition = BlockPos.of(oreBlock.getLocation());

        // An ore within the vein radius of a recent ore counts as part of the same vein. Its
        // position is still recorded so the vein can keep growing, but no sample is taken and no
        // prediction runs.
        if (VeinChecker.isPartOfRecentVein(
                orePosition,
                session.getRecentOrePositions(),
                config.getVeinRadius())) {
            session.addRecentOrePosition(orePosition);
            return;
        }

        // The sample measures time, distance and path against the previous ore, so it is built
        // before onOreFound is told about this ore.
        MiningData miningData = collectMiningData(player, oreBlock, orePosition, session);

        session.addMiningData(miningData);
        session.onOreFound(orePosition, player.getLocation());

        // If the model is not ready, runPrediction leaves the history in place, so every further
        // unclustered ore retries with a longer list.
        if (session.getMiningDataHistory().size() >= config.getMinOresForCheck()) {
            runPrediction(player, session);
        }
    }

    private void handleStoneBreak(Player player, Block block, PlayerSession session) {
        BlockPos breakPosition = BlockPos.of(block.getLocation());

        // Bukkit fires this event before the block is removed, so neighbouring ores are measured
        // while the broken stone still covers them.
        recordAdjacentOreExposure(block, session);

        session.incrementStoneBlocksBroken();
        session.addBreakPosition(breakPosition);
        // This reads the newest break entries, so it must follow addBreakPosition.
        updateStraightDigCount(session);
    }

    private void recordAdjacentOreExposure(Block brokenBlock, PlayerSession session) {
        World world = brokenBlock.getWorld();
        int bx = brokenBlock.getX();
        int by = brokenBlock.getY();
        int bz = brokenBlock.getZ();
        Set<Material> oreBlocks = config.getOreBlocks();

        // Each offset in BlockPos.FACE_OFFSETS is added to the broken block's coordinates to reach
        // a face-adjacent block.
        for (int[] offset : BlockPos.FACE_OFFSETS) {
            int ax = bx + offset[0];
            int ay = by + offset[1];
            int az = bz + offset[2];

            Block adjacent = world.getBlockAt(ax, ay, az);
            if (oreBlocks.contains(adjacent.getType())) {
                BlockPos orePos = BlockPos.of(ax, ay, az);

                // Only the first snapshot per ore is kept, so later breaks around it cannot
                // replace the reading taken when it was first bordered.
                if (!session.hasOreExposureSnapshot(orePos)) {
                    int exposedSides = ExposureChecker.countExposedSides(adjacent);
                    int nearestAir = ExposureChecker.findNearestAirDistance(adjacent);
                    session.addOreExposureSnapshot(
                            new OreExposureSnapshot(orePos, exposedSides, nearestAir));
                }
            }
        }
    }

    private void updateStraightDigCount(PlayerSession session) {
        Deque<BlockPos> history = session.getBreakHistory();
        // With fewer than three breaks there are no two steps to compare, so the streak is left
        // unchanged.
        if (history.size() < 3) {
            return;
        }

        // Takes the last three entries from the deque's tail; b0 is the earliest of them.
        Iterator<BlockPos> iter = history.descendingIterator();
        BlockPos b2 = iter.next();
        BlockPos b1 = iter.next();
        BlockPos b0 = iter.next();

        // signum reduces each step to a unit direction. For example, (0,64,0)→(1,64,0)→(2,64,0)
        // gives (1,0,0) twice and extends the streak. A next break at (2,64,1) gives (0,0,1) and
        // resets it.
        int dx1 = Integer.signum(b1.getX() - b0.getX());
        int dy1 = Integer.signum(b1.getY() - b0.getY());
        int dz1 = Integer.signum(b1.getZ() - b0.getZ());

        int dx2 = Integer.signum(b2.getX() - b1.getX());
        int dy2 = Integer.signum(b2.getY() - b1.getY());
        int dz2 = Integer.signum(b2.getZ() - b1.getZ());

        if (dx1 == dx2 && dy1 == dy2 && dz1 == dz2) {
            session.incrementStraightDigCount();
        } else {
            session.resetStraightDigCount();
        }
    }

    /**
     * Gathers the per-ore features in one pass, updating session statistics along the way.
     */
    private MiningData collectMiningData(
            Player player, Block oreBlock, BlockPos orePosition, PlayerSession session) {
        int oreTypeIndex = OreTypeMapper.getOreIndex(oreBlock.getType());
        int yLevel = oreBlock.getY();
        int environment = getEnvironment(oreBlock);
        int veinSize = VeinChecker.calculateVeinSize(oreBlock, config.getOreBlocks());

        int exposedSidesCount;
        int nearestAirDistance;
        // A stored snapshot is consumed and removed. Without one, for example when no bordering
        // stone was broken, exposure is measured now on the ore itself.
        OreExposureSnapshot snapshot = session.getOreExposureSnapshot(orePosition);
        if (snapshot != null) {
            exposedSidesCount = snapshot.getExposedSidesCount();
            nearestAirDistance = snapshot.getNearestAirDistance();

            session.removeOreExposureSnapshot(orePosition);
        } else {
            exposedSidesCount = ExposureChecker.countExposedSides(oreBlock);
            nearestAirDistance = ExposureChecker.findNearestAirDistance(oreBlock);
        }

        boolean wasVisibleFromPath =
                ExposureChecker.wasVisibleFromPositions(
                        oreBlock, session.getPositionHistory(), VISIBILITY_CHECK_DISTANCE);

        int stoneBroken = session.getStoneBlocksBroken();
        float timeDelta = calculateTimeDelta(session);
        float distDelta = calculateDistDelta(session, orePosition);
        float pathEfficiency = calculatePathEfficiency(session, orePosition);

        int straightDigDistance =
                PathAnalyzer.calculateStraightDigDistance(
                        session.getBreakHistory(),
                        orePosition,
                        STRAIGHT_DIG_ANGLE_TOLERANCE);

        float directionChangeAngle =
                PathAnalyzer.calculateDirectionChangeAngle(session.getBreakHistory(), orePosition);

        // Without wall-look data for this ore, the sample gets zero counts and an angle of 180
        // degrees.
        WallLookData wallLookData = session.getWallLookData(orePosition);
        boolean wallLook = (wallLookData != null);
        int wallLookCount = (wallLookData != null) ? wallLookData.getLookCount() : 0;
        int wallLookDuration =
                (wallLookData != null) ? wallLookData.getTotalDurationTicks() : 0;
        float minLookAngleToOre =
                (wallLookData != null) ? wallLookData.getMinAngle() : 180.0f;

        // Statistics are updated before the streak and ratio are read, so this ore already counts
        // in its own sample.
        updateSessionStatistics(session, exposedSidesCount, nearestAirDistance);

        int consecutiveHiddenFinds = session.getConsecutiveHiddenFinds();
        float sessionHiddenOreRatio = session.getHiddenOreRatio();

        return new MiningData.Builder()
                .oreTypeIndex(oreTypeIndex)
                .yLevel(yLevel)
                .environment(environment)
                .veinSize(veinSize)
                .exposedSidesCount(exposedSidesCount)
                .nearestAirDistance(nearestAirDistance)
                .wasVisibleFromPath(wasVisibleFromPath)
                .stoneBroken(stoneBroken)
                .timeDelta(timeDelta)
                .distDelta(distDelta)
                .pathEfficiency(pathEfficiency)
                .straightDigDistance(straightDigDistance)
                .directionChangeAngle(directionChangeAngle)
                .wallLook(wallLook)
                .wallLookCount(wallLookCount)
                .wallLookDuration(wallLookDuration)
                .minLookAngleToOre(minLookAngleToOre)
                .consecutiveHiddenFinds(consecutiveHiddenFinds)
                .sessionHiddenOreRatio(sessionHiddenOreRatio)
                .build();
    }

    /**
     * Encodes the world environment as a number: nether 1, end 2, anything else 0.
     */
    private int getEnvironment(Block block) {
        return switch (block.getWorld().getEnvironment()) {
            case NETHER -> 1;
            case THE_END -> 2;
            default -> 0;
        };
    }

    private float calculateTimeDelta(PlayerSession session) {
        // A last-ore time of 0 means no previous ore, so the first sample gets 0. Otherwise the
        // gap is in seconds, so 2500 ms gives 2.5.
        if (session.getLastOreTime() == 0) {
            return 0f;
        }

        return (System.currentTimeMillis() - session.getLastOreTime()) / 1000f;
    }

    private float calculateDistDelta(PlayerSession session, BlockPos currentPosition) {
        BlockPos lastOre = session.getLastOrePosition();
        // With no previous ore position the distance is 0.
        if (lastOre == null) {
            return 0f;
        }

        return (float) lastOre.distance(currentPosition);
    }

    private float calculatePathEfficiency(PlayerSession session, BlockPos orePosition) {
        // With no player position stored at the last ore, efficiency is reported as 0.
        if (!session.hasPositionAtLastOre()) {
            return 0f;
        }

        return PathAnalyzer.calculatePathEfficiency(
                session.getPositionAtLastOreX(),
                session.getPositionAtLastOreY(),
                session.getPositionAtLastOreZ(),
                orePosition,
                session.getPositionHistory());
    }

    private void updateSessionStatistics(
            PlayerSession session, int exposedSidesCount, int nearestAirDistance) {
        session.incrementTotalOresFound();

        // An ore is hidden only if no side is exposed and the nearest air is at least 2 away.
        // Exposed 0 with air at 1 is not hidden and resets the streak.
        boolean isHidden = (exposedSidesCount == 0 && nearestAirDistance >= 2);
        if (isHidden) {
            session.incrementHiddenOresFound();
            session.incrementConsecutiveHiddenFinds();
        } else {
            session.resetConsecutiveHiddenFinds();
        }
    }

    private void runPrediction(Player player, PlayerSession session) {
        // Returning here keeps the history, so samples accumulate until the model is ready.
        if (!modelManager.isReady()) {
            return;
        }

        List<MiningData> dataList = session.getMiningDataHistory();
        if (dataList.isEmpty()) {
            return;
        }

        // Copied into an array so the asynchronous batch does not read the live history list, and
        // cleared now so a later batch judges only newer samples.
        MiningData[] dataArray = dataList.toArray(new MiningData[0]);
        session.clearMiningDataHistory();

        modelManager
                .predictBatch(dataArray)
                .thenAccept(
                        predictions -> {
                            // An empty result skips the verdict.
                            if (predictions.length == 0) {
                                return;
                            }

                            // The maximum starts at 0, so negative predictions never raise it,
                            // though they still lower the average.
                            float maxConfidence = 0f;
                            float sumConfidence = 0f;
                            for (float pred : predictions) {
                                if (pred > maxConfidence) {
                                    maxConfidence = pred;
                                }
                                sumConfidence += pred;
                            }
                            // Example: predictions {0.9, 0.3} give max 0.9 and average 0.6, so the
                            // final value is 0.7·0.9 + 0.3·0.6 = 0.81.
                            float avgConfidence = sumConfidence / predictions.length;

                            // Weighted blend of peak and average confidence
                            float finalConfidence = 0.7f * maxConfidence + 0.3f * avgConfidence;

                            // The future's callback may finish on another thread, so the verdict
                            // is scheduled back onto the main server thread.
                            plugin.getServer()
                                    .getScheduler()
                                    .runTask(
                                            plugin,
                                            () -> {
                                                violationManager.handlePrediction(
                                                        player, session, finalConfidence);
                                            });
                        });
    }
}
