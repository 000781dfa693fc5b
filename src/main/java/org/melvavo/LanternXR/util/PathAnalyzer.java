/*
 * Stateless geometry helpers that score how directly a player reached an ore. They compare the
 * travelled path with the straight line, count consecutive digging steps aimed at the ore, measure
 * the turn between the last dig step and the ore, and measure the angle between the gaze and the
 * ore's centre. Each method works from plain coordinates and guards against zero-length vectors
 * and missing input with fixed fallback values. Angles come from a clamped arccosine of a
 * normalised dot product and are given in degrees, from 0 to 180.
 */
package org.melvavo.LanternXR.util;

import java.util.Deque;
import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.util.Vector;
import org.melvavo.LanternXR.model.BlockPos;
import org.melvavo.LanternXR.model.PositionSnapshot;

/**
 * 路径分析工具类，计算路径效率、笔直挖掘、方向变化等指标
 */
public final class PathAnalyzer {
    
    private PathAnalyzer() {
    }
    
    /**
     * 计算路径效率
     * 路径效率 = 起点到目标的直线距离 / 实际移动轨迹距离
     * 
     * 性能优化: 直接从坐标计算，避免创建Vector对象
     *
     * @param startX 开始挖掘时的玩家X坐标
     * @param startY 开始挖掘时的玩家Y坐标
     * @param startZ 开始挖掘时的玩家Z坐标
     * @param orePosition 矿石位置
     * @param positionHistory 玩家位置历史记录
     * @return 路径效率(0-1)
     */
    public static float calculatePathEfficiency(double startX, double startY, double startZ,
                                                 BlockPos orePosition,
                                                 Deque<PositionSnapshot> positionHistory) {
        // No history at all gives the lowest score, 0.
        if (positionHistory.isEmpty()) {
            return 0.0f;
        }
        
        // The ore is taken at its block coordinates (its corner), not its centre.
        double oreX = orePosition.getX();
        double oreY = orePosition.getY();
        double oreZ = orePosition.getZ();
        
        // 计算到矿石的直线距离
        double dx = oreX - startX;
        double dy = oreY - startY;
        double dz = oreZ - startZ;
        double straightDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        
        // A target under one block away counts as perfectly efficient and avoids dividing by a
        // tiny distance.
        if (straightDistance < 1.0) {
            return 1.0f;
        }
        
        // 计算实际移动轨迹距离
        double actualDistance = 0.0;
        double prevX = startX;
        double prevY = startY;
        double prevZ = startZ;
        
        // Sums each leg from the start through every snapshot in order, then adds the final leg to
        // the ore below.
        for (PositionSnapshot snapshot : positionHistory) {
            double curX = snapshot.getX();
            double curY = snapshot.getY();
            double curZ = snapshot.getZ();
            
            double pdx = curX - prevX;
            double pdy = curY - prevY;
            double pdz = curZ - prevZ;
            actualDistance += Math.sqrt(pdx * pdx + pdy * pdy + pdz * pdz);
            
            prevX = curX;
            prevY = curY;
            prevZ = curZ;
        }
        
        // 最后一段到矿石
        double ldx = oreX - prevX;
        double ldy = oreY - prevY;
        double ldz = oreZ - prevZ;
        actualDistance += Math.sqrt(ldx * ldx + ldy * ldy + ldz * ldz);
        
        // Near-zero travel also counts as perfect, avoiding a division by a tiny total.
        if (actualDistance < 1.0) {
            return 1.0f;
        }
        
        // 效率 = 直线距离 / 实际距离
        return (float) Math.min(1.0, straightDistance / actualDistance);
    }
    
    /**
     * 计算连续笔直挖掘的方块数量
     * 笔直定义：挖掘方向与指向矿石方向的夹角 <= angleTolerance
     * 
     * 从最后一次挖掘开始逆序检查，因为最后几次操作最接近目标矿石
     *
     * @param breakHistory 挖掘历史（按时间顺序存储，最新在尾部）
     * @param orePosition 矿石所在位置（挖掘的目标位置）
     * @param angleTolerance 角度容差（度）
     * @return 连续笔直挖掘的方块数量
     */
    public static int calculateStraightDigDistance(Deque<BlockPos> breakHistory, 
                                                    BlockPos orePosition,
                                                    double angleTolerance) {
        // At least two breaks are needed to form a single dig step.
        if (breakHistory.size() < 2 || orePosition == null) {
            return 0;
        }
        
        // 获取最后一个挖掘的位置（从队列尾部获取）
        Iterator<BlockPos> iter = breakHistory.descendingIterator();
        BlockPos lastBreak = iter.next();
        
        // 计算从最后挖掘位置指向矿石的方向向量
        double toOreX = orePosition.getX() - lastBreak.getX();
        double toOreY = orePosition.getY() - lastBreak.getY();
        double toOreZ = orePosition.getZ() - lastBreak.getZ();
        // One fixed direction, from the newest break to the ore, is used to judge every older
        // step.
        double toOreLen = Math.sqrt(toOreX * toOreX + toOreY * toOreY + toOreZ * toOreZ);
        
        // The newest break sits on the ore itself, so there is no direction to compare with.
        if (toOreLen < 0.01) {
            return 0;
        }
        
        // 归一化
        double toOreNormX = toOreX / toOreLen;
        double toOreNormY = toOreY / toOreLen;
        double toOreNormZ = toOreZ / toOreLen;
        
        // 从最新挖掘位置开始，逆序检查笔直挖掘
        int straightCount = 0;
        BlockPos previousBreak = lastBreak;
        
        // Walks from newest to oldest. Each step runs from the older break to the newer one, so it
        // follows the order the digging happened in.
        while (iter.hasNext()) {
            BlockPos currentBreak = iter.next();
            
            // 计算从currentBreak到previousBreak的方向（即挖掘方向）
            double digX = previousBreak.getX() - currentBreak.getX();
            double digY = previousBreak.getY() - currentBreak.getY();
            double digZ = previousBreak.getZ() - currentBreak.getZ();
            double digLen = Math.sqrt(digX * digX + digY * digY + digZ * digZ);
            
            // Repeated positions are skipped without counting and without breaking the chain.
            if (digLen < 0.01) {
                previousBreak = currentBreak;
                continue;
            }
            
            // 归一化挖掘方向
            double digNormX = digX / digLen;
            double digNormY = digY / digLen;
            double digNormZ = digZ / digLen;
            
            // 计算挖掘方向与指向矿石方向的点积
            double dot = digNormX * toOreNormX + digNormY * toOreNormY + digNormZ * toOreNormZ;
            
            // 计算夹角
            double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
            
            // For example, with the newest breaks (0,10,5), (0,10,4) and (0,10,3) and the ore at
            // (0,10,8), the ore direction is +z. Both steps point along +z at 0°, giving a count
            // of 2. The result is at most the history size minus 1.
            if (angle <= angleTolerance) {
                straightCount++;
                previousBreak = currentBreak;
            } else {
                // 角度超过容差，打破笔直链
                break;
            }
        }
        
        return straightCount;
    }
    
    /**
     * 计算方向变化角度
     *
     * @param breakHistory 挖掘历史（最新在尾部）
     * @param orePosition 目标矿石位置
     * @return 方向变化角度（度），只有3次及以上挖掘才计算
     */
    public static float calculateDirectionChangeAngle(Deque<BlockPos> breakHistory,
                                                       BlockPos orePosition) {
        // Three breaks are needed: two to form the previous step, and the second newest as the
        // base for the ore direction.
        if (breakHistory.size() < 3 || orePosition == null) {
            return 0.0f;
        }
        
        // 获取最后三次打掉的方块位置
        Iterator<BlockPos> iter = breakHistory.descendingIterator();
        // The newest entry only advances the iterator. The angle uses the second and third newest
        // entries.
        BlockPos break1 = iter.next(); // 最新
        BlockPos break2 = iter.next(); // 第二新
        BlockPos break3 = iter.next(); // 第三新
        
        // 前两次方向向量（第三次到第二次）
        double prevX = break2.getX() - break3.getX();
        double prevY = break2.getY() - break3.getY();
        double prevZ = break2.getZ() - break3.getZ();
        
        // 指向目标的方向（第二次到目标）
        double newX = orePosition.getX() - break2.getX();
        double newY = orePosition.getY() - break2.getY();
        double newZ = orePosition.getZ() - break2.getZ();
        
        // 计算夹角
        double prevLen = Math.sqrt(prevX * prevX + prevY * prevY + prevZ * prevZ);
        double newLen = Math.sqrt(newX * newX + newY * newY + newZ * newZ);
        
        // Duplicate positions, or an ore lying on the second newest break, give 0.
        if (prevLen < 0.01 || newLen < 0.01) {
            return 0.0f;
        }
        
        double dot = (prevX * newX + prevY * newY + prevZ * newZ) / (prevLen * newLen);
        // For example, with break3 at (0,10,0), break2 at (0,10,1) and the ore at (1,10,1), the
        // vectors are +z and +x, so the dot product is 0 and the angle is 90°.
        return (float) Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
    }
    
    /**
     * 计算玩家朝向与到矿石方向的夹角
     *
     * @param playerEyeLocation 玩家眼睛位置
     * @param lookDirection 朝向向量
     * @param orePosition 矿石位置
     * @return 夹角（度）
     */
    public static float calculateLookAngleToOre(Location playerEyeLocation,
                                                 Vector lookDirection,
                                                 BlockPos orePosition) {
        if (playerEyeLocation == null || lookDirection == null || orePosition == null) {
            // Missing input returns the widest angle, 180, which is the least aligned value
            // possible.
            return 180.0f;
        }
        
        // 计算从眼睛到矿石中心的向量
        double toOreX = orePosition.getX() + 0.5 - playerEyeLocation.getX();
        double toOreY = orePosition.getY() + 0.5 - playerEyeLocation.getY();
        double toOreZ = orePosition.getZ() + 0.5 - playerEyeLocation.getZ();
        
        double toOreLen = Math.sqrt(toOreX * toOreX + toOreY * toOreY + toOreZ * toOreZ);
        // The gaze vector's length is divided out, so it does not need to be normalised first.
        double lookLen = lookDirection.length();
        
        if (toOreLen < 0.01 || lookLen < 0.01) {
            return 180.0f;
        }
        
        // 计算夹角
        double dot = (lookDirection.getX() * toOreX + 
                     lookDirection.getY() * toOreY + 
                     lookDirection.getZ() * toOreZ) / (lookLen * toOreLen);
        
        // For example, with the eye at (0.5,64.5,0.5), a gaze along +x and the ore at (5,64,0),
        // the vector to the centre is (5,0,0), so the angle is 0°.
        return (float) Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
    }
}
