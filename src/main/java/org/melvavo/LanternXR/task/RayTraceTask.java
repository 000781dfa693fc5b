/*
 * Runs once per scheduled call and steps through every online player who is not in creative or
 * spectator mode and has a session. On every fifth call it stores a position and facing snapshot
 * in the session. On every call it walks the player's line of sight block by block. When it
 * reaches a tracked ore that sits behind a solid non-ore block, it reports the ore and the gaze
 * angle to the session as a wall look. One path buffer is shared by all players and refilled for
 * each one, so a run must finish one player before starting the next.
 */
package org.melvavo.LanternXR.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BlockIterator;
import org.bukkit.util.Vector;
import org.melvavo.LanternXR.manager.SessionManager;
import org.melvavo.LanternXR.model.BlockPos;
import org.melvavo.LanternXR.model.PlayerSession;
import org.melvavo.LanternXR.model.PositionSnapshot;
import org.melvavo.LanternXR.util.PathAnalyzer;

/**
 * 射线追踪任务，定期执行视线追踪并记录墙体注视矿石
 * 
 * 性能优化：
 * 1. 位置记录间隔5 tick
 * 2. 射线追踪每tick执行
 * 3. 使用BlockIterator遍历路径上的方块，但只检查矿石类型
 */
public final class RayTraceTask extends BukkitRunnable {
    
    /** 最大射线追踪距离 */
    private static final int MAX_DISTANCE = 20;
    
    /** 位置记录频率（每5 tick记录一次） */
    private static final int POSITION_RECORD_INTERVAL = 5;
    
    /**
     * Sessions come from here; players without a session are skipped entirely.
     */
    private final SessionManager sessionManager;
    /**
     * Materials counted as ores. Ores are never treated as obstacles.
     */
    private final Set<Material> oreBlocks;
    
    /**
     * Counts calls to run. Snapshots happen when it is a multiple of 5, for example on calls 5, 10
     * and 15.
     */
    private int tickCounter = 0;
    
    /** 可复用的路径方块列表（避免每tick创建新列表） */
    private final List<Block> pathBlocksBuffer;
    
    /**
     * 构造函数
     *
     * @param sessionManager 会话管理器
     * @param oreBlocks 追踪的矿石类型集合
     */
    public RayTraceTask(SessionManager sessionManager, Set<Material> oreBlocks) {
        // The ore set is stored by reference and read on every ray walk.
        this.sessionManager = sessionManager;
        this.oreBlocks = oreBlocks;
        
        // 预分配缓冲区，容量为最大距离加5
        this.pathBlocksBuffer = new ArrayList<>(MAX_DISTANCE + 5);
    }
    
    @Override
    public void run() {
        // Increment happens once per run, before the player loop, so every player in the same run
        // shares the same decision on whether to snapshot.
        tickCounter++;
        
        // 遍历所有在线玩家
        for (Player player : Bukkit.getOnlinePlayers()) {
            // 跳过创造模式和旁观模式的玩家
            GameMode mode = player.getGameMode();
            if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
                continue;
            }
            
            Optional<PlayerSession> sessionOpt = sessionManager.getSession(player);
            if (sessionOpt.isEmpty()) {
                continue;
            }
            
            PlayerSession session = sessionOpt.get();
            
            // 每5 tick记录一次位置快照
            if (tickCounter % POSITION_RECORD_INTERVAL == 0) {
                recordPlayerPosition(player, session);
            }
            
            // 每tick执行视线追踪
            checkPlayerRayTrace(player, session);
        }
    }
    
    /**
     * 记录玩家位置快照
     *
     * @param player 玩家
     * @param session 会话
     */
    private void recordPlayerPosition(Player player, PlayerSession session) {
        // Feet location and its facing vector make up the snapshot that PathAnalyzer later reads
        // for path efficiency.
        Location loc = player.getLocation();
        Vector direction = loc.getDirection();
        
        PositionSnapshot snapshot = new PositionSnapshot(loc, direction);
        session.addPositionSnapshot(snapshot);
    }
    
    /**
     * 检查玩家视线追踪
     *
     * @param player 玩家
     * @param session 会话
     */
    private void checkPlayerRayTrace(Player player, PlayerSession session) {
        // The ray starts at eye height and uses the same direction vector that the angle
        // calculation uses later.
        Location eyeLocation = player.getEyeLocation();
        Vector lookDirection = eyeLocation.getDirection();
        
        // 使用Bukkit的BlockIterator进行高效的方块遍历
        try {
            // Walks at most MAX_DISTANCE (20) blocks from the eye, with no vertical offset.
            BlockIterator iterator = new BlockIterator(
                    eyeLocation, 0, MAX_DISTANCE);
            
            // 重用缓冲区
            pathBlocksBuffer.clear();
            
            while (iterator.hasNext()) {
                Block block = iterator.next();
                // The block is added before the ore test, so when an ore is checked it is the last
                // entry in the buffer. Earlier entries are everything between it and the eye.
                pathBlocksBuffer.add(block);
                
                // 只关心矿石类型的方块
                if (oreBlocks.contains(block.getType())) {
                    // The walk does not stop at the first ore. Several ores on one ray can each be
                    // recorded in the same call.
                    BlockPos orePos = BlockPos.of(block.getLocation());
                    
                    // 检查矿石之前是否有障碍物阻挡
                    // 如果有障碍物，说明玩家看到的是墙体而非矿石本身
                    if (hasObstacleBetween(pathBlocksBuffer, orePos)) {
                        // 计算到矿石位置的视线角度
                        float angle = PathAnalyzer.calculateLookAngleToOre(
                                eyeLocation, lookDirection, orePos);
                        
                        // 记录矿石被注视（墙体注视）
                        session.addOrUpdateWallLook(orePos, angle);
                    }
                }
            }
        } catch (IllegalStateException e) {
            // BlockIterator可能在某些情况下抛出异常，忽略即可
        }
    }
    
    /**
     * 检查视线路径上是否有障碍物阻挡（非目标矿石本身）
     * 
     * @param pathBlocks 路径上的所有方块
     * @param orePosition 目标矿石位置
     * @return true如果有障碍物阻挡
     */
    private boolean hasObstacleBetween(List<Block> pathBlocks, BlockPos orePosition) {
        // Stops before the last entry, which for the caller is the ore under test, so only the
        // blocks before it are judged.
        for (int i = 0; i < pathBlocks.size() - 1; i++) {
            Block block = pathBlocks.get(i);
            Material type = block.getType();
            
            // 如果直接命中矿石，到此为止，没有障碍物
            if (block.getX() == orePosition.getX() 
                    && block.getY() == orePosition.getY() 
                    && block.getZ() == orePosition.getZ()) {
                // Reaching the target coordinates first means nothing earlier blocked it.
                return false;
            }
            
            // 如果是固体方块但不是矿石/空气/基岩，认为玩家是看着墙
            if (type.isSolid() 
                    && !oreBlocks.contains(type)
                    && type != Material.BEDROCK) {
                // The first solid block that is neither a tracked ore nor bedrock makes the ore
                // count as hidden. Non-solid blocks such as air let the ray pass.
                return true;
            }
        }
        
        // 路径上没有发现障碍物
        return false;
    }
}
