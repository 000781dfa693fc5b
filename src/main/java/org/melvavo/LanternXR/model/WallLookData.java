/*
 * Holds what is accumulated for one ore block seen through a wall: the position, how many
 * sightings there were, how many ticks they lasted, and the smallest gaze angle so far. Creating
 * an instance already counts as the first sighting and the first tick.
 */
package org.melvavo.LanternXR.model;

/**
 * 墙体注视数据类，记录玩家直接看到的矿石
 */
public final class WallLookData {
    /**
     * 矿石位置
     */
    private final BlockPos orePosition;
    
    /**
     * 被看到的次数
     */
    private int lookCount;
    
    /**
     * 总持续时间（tick）
     */
    private int totalDurationTicks;
    
    /**
     * 最小视线角度
     */
    private float minAngle;
    
    /**
     * 构造函数
     *
     * @param orePosition 矿石位置
     * @param initialAngle 初始视线角度
     */
    public WallLookData(BlockPos orePosition, float initialAngle) {
        this.orePosition = orePosition;
        // Both counters start at 1, so a new record already stands for one sighting lasting one
        // tick.
        this.lookCount = 1;
        this.totalDurationTicks = 1;
        this.minAngle = initialAngle;
    }
    
    public BlockPos getOrePosition() {
        return orePosition;
    }
    
    public int getLookCount() {
        return lookCount;
    }
    
    public void incrementLookCount() {
        this.lookCount++;
    }
    
    public int getTotalDurationTicks() {
        return totalDurationTicks;
    }
    
    public void addDurationTick() {
        this.totalDurationTicks++;
    }
    
    public float getMinAngle() {
        return minAngle;
    }
    
    /**
     * Keeps the lowest angle seen so far. For example, with a stored 12.0, an input of 15.0
     * changes nothing and an input of 8.0 replaces it.
     */
    public void updateMinAngle(float angle) {
        if (angle < this.minAngle) {
            this.minAngle = angle;
        }
    }
}
