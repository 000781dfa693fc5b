/*
 * Helps judge vein context. One method tests whether a position lies within a radius of any
 * recently mined ore. The other counts the connected block group around a starting ore with a
 * breadth-first flood fill that treats surface and deepslate variants as the same ore. The flood
 * fill reuses one per-thread context holding a fixed 128-slot circular queue and a 32-block cube
 * of visited flags centred on the start block. Counting stops at 64 blocks, and neighbours outside
 * the cube are never visited.
 */
package org.melvavo.LanternXR.util;

import java.util.Arrays;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.melvavo.LanternXR.model.BlockPos;

/**
 * 矿脉检查工具类
 * 
 * 使用类似洪水填充的算法检查一个方块是否为矿脉的一部分。
 * 通过BFS搜索相邻的同类型矿石块，确定矿脉大小和范围。
 * 
 * <p>性能优化：
 * <ul>
 *   <li>使用ThreadLocal存储BFS上下文，避免每次调用分配大数组</li>
 *   <li>使用循环数组实现高效的BFS队列</li>
 * </ul>
 * </p>
 */
public final class VeinChecker {
    
    /** 最大矿脉搜索大小（达到此大小即停止计数） */
    private static final int MAX_VEIN_SIZE = 64;
    
    /**
     * ThreadLocal BFS 上下文，避免每次调用分配大数组。
     * 每个线程复用同一个上下文，只需重置状态。
     */
    private static final ThreadLocal<VeinBfsContext> VEIN_BFS_CONTEXT = 
            ThreadLocal.withInitial(VeinBfsContext::new);
    
    /**
     * BFS 上下文，用于矿脉搜索。
     * 使用固定大小的循环数组作为队列，避免动态分配。
     */
    private static final class VeinBfsContext {
        // 队列容量为最大矿脉搜索大小的两倍
        private static final int MAX_QUEUE_SIZE = 128;
        // 访问记录范围：中心坐标的 ±16
        private static final int VISITED_SIZE = 32;
        
        // 循环队列
        private final int[] queueX = new int[MAX_QUEUE_SIZE];
        private final int[] queueY = new int[MAX_QUEUE_SIZE];
        private final int[] queueZ = new int[MAX_QUEUE_SIZE];
        private int queueHead = 0;
        private int queueTail = 0;
        private int queueSize = 0;
        
        // 访问记录（3D 布尔数组）
        private final boolean[][][] visited = new boolean[VISITED_SIZE][VISITED_SIZE][VISITED_SIZE];
        /**
         * The start block's coordinates, used to shift world positions into visited-array indices.
         */
        private int centerX, centerY, centerZ;
        
        /**
         * 重置上下文状态（复用数组，只清零）
         */
        void reset(int cx, int cy, int cz) {
            // Clears all 32×32×32 flags on every call, so no marks from an earlier search remain.
            queueHead = 0;
            queueTail = 0;
            queueSize = 0;
            centerX = cx;
            centerY = cy;
            centerZ = cz;
            // 清空 visited 数组
            for (int i = 0; i < VISITED_SIZE; i++) {
                for (int j = 0; j < VISITED_SIZE; j++) {
                    Arrays.fill(visited[i][j], false);
                }
            }
        }
        
        void addToQueue(int x, int y, int z) {
            // A full queue drops the position, so the vein can be undercounted.
            if (queueSize >= MAX_QUEUE_SIZE) return;
            queueX[queueTail] = x;
            queueY[queueTail] = y;
            queueZ[queueTail] = z;
            queueTail = (queueTail + 1) % MAX_QUEUE_SIZE;
            queueSize++;
        }
        
        /**
         * These three only peek at the head. The caller reads all three, then calls commitPoll to
         * advance.
         */
        int pollX() { return queueX[queueHead]; }
        int pollY() { return queueY[queueHead]; }
        int pollZ() { return queueZ[queueHead]; }
        
        void commitPoll() {
            queueHead = (queueHead + 1) % MAX_QUEUE_SIZE;
            queueSize--;
        }
        
        boolean isVisited(int x, int y, int z) {
            int ix = x - centerX + VISITED_SIZE / 2;
            int iy = y - centerY + VISITED_SIZE / 2;
            int iz = z - centerZ + VISITED_SIZE / 2;
            // Positions outside the cube report as visited, so the search never expands past 16
            // blocks from the start.
            if (ix < 0 || ix >= VISITED_SIZE || iy < 0 || iy >= VISITED_SIZE || iz < 0 || iz >= VISITED_SIZE) {
                return true; // 超出范围视为已访问
            }
            return visited[ix][iy][iz];
        }
        
        void markVisited(int x, int y, int z) {
            int ix = x - centerX + VISITED_SIZE / 2;
            int iy = y - centerY + VISITED_SIZE / 2;
            int iz = z - centerZ + VISITED_SIZE / 2;
            // Out-of-range positions are ignored here, matching isVisited treating them as already
            // seen.
            if (ix >= 0 && ix < VISITED_SIZE && iy >= 0 && iy < VISITED_SIZE && iz >= 0 && iz < VISITED_SIZE) {
                visited[ix][iy][iz] = true;
            }
        }
    }
    
    private VeinChecker() {
    }
    
    /**
     * 检查一个方块是否在最近挖掘的矿脉范围内
     *
     * @param orePosition 要检查的矿石位置
     * @param recentOrePositions 最近挖掘的矿石位置集合
     * @param veinRadius 矿脉半径
     * @return true如果该方块在最近挖掘的矿脉附近
     */
    public static boolean isPartOfRecentVein(BlockPos orePosition, 
                                              Set<BlockPos> recentOrePositions, 
                                              int veinRadius) {
        // No recent ores means there is nothing to be near.
        if (recentOrePositions.isEmpty()) {
            return false;
        }
        
        // Squared radius, compared with distanceSquared so no square root is needed. A radius of 3
        // gives a limit of 9, including the boundary.
        double radiusSquared = veinRadius * veinRadius;
        
        for (BlockPos recentPos : recentOrePositions) {
            double distSq = orePosition.distanceSquared(recentPos);
            if (distSq <= radiusSquared) {
                // Returns on the first match, so the order of the set does not change the result.
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 计算从某个方块开始的矿脉大小
     * 使用BFS洪水填充算法检测相连的同类型方块
     *
     * <p>性能优化：使用 ThreadLocal BFS 上下文，避免每次调用分配数组。</p>
     *
     * @param startBlock 起始方块
     * @param oreBlocks 矿石类型集合
     * @return 矿脉大小（方块数量）
     */
    public static int calculateVeinSize(Block startBlock, Set<Material> oreBlocks) {
        Material oreType = startBlock.getType();
        // A start block that is not a configured ore counts as a vein of one.
        if (!oreBlocks.contains(oreType)) {
            return 1;
        }
        
        World world = startBlock.getWorld();
        int startX = startBlock.getX();
        int startY = startBlock.getY();
        int startZ = startBlock.getZ();
        
        // 使用 ThreadLocal 上下文，避免每次分配大数组
        VeinBfsContext ctx = VEIN_BFS_CONTEXT.get();
        ctx.reset(startX, startY, startZ);
        
        // 开始BFS搜索
        ctx.addToQueue(startX, startY, startZ);
        // The start is marked before the loop so that neighbours cannot enqueue it again.
        ctx.markVisited(startX, startY, startZ);
        
        int veinSize = 0;
        
        // Ends when the queue empties or 64 matching blocks have been counted, whichever comes
        // first.
        while (ctx.queueSize > 0 && veinSize < MAX_VEIN_SIZE) {
            // 取出队列头部
            int x = ctx.pollX();
            int y = ctx.pollY();
            int z = ctx.pollZ();
            ctx.commitPoll();
            
            // 获取方块
            Block current = world.getBlockAt(x, y, z);
            
            // 检查是否是同类型矿石
            if (isSameOreType(current.getType(), oreType)) {
                veinSize++;
                
                // 检查6个面相邻的方块
                for (int[] offset : BlockPos.FACE_OFFSETS) {
                    int nx = x + offset[0];
                    int ny = y + offset[1];
                    int nz = z + offset[2];
                    
                    // 避免重复访问
                    if (!ctx.isVisited(nx, ny, nz)) {
                        // Marked before the type test, so a non-matching neighbour is read once
                        // and never revisited.
                        ctx.markVisited(nx, ny, nz);
                        
                        Block neighbor = world.getBlockAt(nx, ny, nz);
                        Material neighborType = neighbor.getType();
                        
                        // Neighbours are matched to the start block's type, not tested against the
                        // configured ore set.
                        if (isSameOreType(neighborType, oreType)) {
                            ctx.addToQueue(nx, ny, nz);
                        }
                    }
                }
            }
        }
        
        // Reports at least 1, even if the start block stopped matching.
        return Math.max(1, veinSize);
    }
    
    /**
     * 检查两个矿石类型是否相同（考虑深层板岩变体）
     */
    private static boolean isSameOreType(Material type1, Material type2) {
        if (type1 == type2) {
            return true;
        }
        
        // 处理表层和深层板岩变体
        String name1 = normalizeOreName(type1.name());
        String name2 = normalizeOreName(type2.name());
        
        return name1.equals(name2);
    }
    
    /**
     * 标准化矿石名称（将深层板岩矿石转为表层名称）
     */
    private static String normalizeOreName(String name) {
        // Removes the 10-character prefix, so a deepslate ore and its surface form compare equal.
        // Names without the prefix are returned unchanged.
        if (name.startsWith("DEEPSLATE_")) {
            // DEEPSLATE_IRON_ORE -> IRON_ORE
            return name.substring(10);
        }
        return name;
    }
}
