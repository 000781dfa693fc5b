/*
 * Maps ore materials to small integer category indices from 0 to 10, with surface and deepslate
 * variants sharing one index. The table is filled once in a static block and is only read
 * afterwards through two static lookups: one returns the index or -1, and the other tests
 * membership. The class cannot be instantiated.
 */
package org.melvavo.LanternXR.util;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * 矿石类型映射工具类
 */
public final class OreTypeMapper {
    
    /**
     * EnumMap keyed by Material, so lookups are array-indexed and not hashed.
     */
    private static final Map<Material, Integer> ORE_INDICES;
    
    static {
        ORE_INDICES = new EnumMap<>(Material.class);
        
        // 主世界矿石
        ORE_INDICES.put(Material.COAL_ORE, 0);
        // Deepslate variants reuse the surface index, so both forms fall into the same category.
        ORE_INDICES.put(Material.DEEPSLATE_COAL_ORE, 0);
        ORE_INDICES.put(Material.IRON_ORE, 1);
        ORE_INDICES.put(Material.DEEPSLATE_IRON_ORE, 1);
        ORE_INDICES.put(Material.COPPER_ORE, 2);
        ORE_INDICES.put(Material.DEEPSLATE_COPPER_ORE, 2);
        ORE_INDICES.put(Material.GOLD_ORE, 3);
        ORE_INDICES.put(Material.DEEPSLATE_GOLD_ORE, 3);
        ORE_INDICES.put(Material.REDSTONE_ORE, 5);
        ORE_INDICES.put(Material.DEEPSLATE_REDSTONE_ORE, 5);
        ORE_INDICES.put(Material.LAPIS_ORE, 6);
        ORE_INDICES.put(Material.DEEPSLATE_LAPIS_ORE, 6);
        ORE_INDICES.put(Material.DIAMOND_ORE, 7);
        ORE_INDICES.put(Material.DEEPSLATE_DIAMOND_ORE, 7);
        ORE_INDICES.put(Material.EMERALD_ORE, 8);
        ORE_INDICES.put(Material.DEEPSLATE_EMERALD_ORE, 8);
        
        // 下界矿石
        ORE_INDICES.put(Material.NETHER_GOLD_ORE, 4);
        ORE_INDICES.put(Material.NETHER_QUARTZ_ORE, 9);
        ORE_INDICES.put(Material.ANCIENT_DEBRIS, 10);
    }
    
    private OreTypeMapper() {
    }
    
    /**
     * 获取矿石类型索引
     *
     * @param material 矿石材料
     * @return 类型索引，未知类型返回-1
     */
    public static int getOreIndex(Material material) {
        // Returns -1 for any material not in the table, including non-ore blocks.
        return ORE_INDICES.getOrDefault(material, -1);
    }
    
    /**
     * 检查材料是否为追踪的矿石
     *
     * @param material 材料类型
     * @return true如果为追踪的矿石
     */
    public static boolean isTrackedOre(Material material) {
        // Tests only this fixed table, not any configured ore set, so an ore listed in
        // configuration but absent here reports false.
        return ORE_INDICES.containsKey(material);
    }
}
