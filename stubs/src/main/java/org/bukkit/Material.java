/*
 * Stand-in for Paper's API: the block types the plugin and its config name, and air.
 */
package org.bukkit;

public enum Material {
    AIR,
    BEDROCK,
    STONE,
    DEEPSLATE,
    GRANITE,
    DIORITE,
    ANDESITE,
    TUFF,
    CALCITE,
    NETHERRACK,
    BASALT,
    BLACKSTONE,
    END_STONE,
    COAL_ORE,
    DEEPSLATE_COAL_ORE,
    IRON_ORE,
    DEEPSLATE_IRON_ORE,
    COPPER_ORE,
    DEEPSLATE_COPPER_ORE,
    GOLD_ORE,
    DEEPSLATE_GOLD_ORE,
    REDSTONE_ORE,
    DEEPSLATE_REDSTONE_ORE,
    LAPIS_ORE,
    DEEPSLATE_LAPIS_ORE,
    DIAMOND_ORE,
    DEEPSLATE_DIAMOND_ORE,
    EMERALD_ORE,
    DEEPSLATE_EMERALD_ORE,
    NETHER_GOLD_ORE,
    NETHER_QUARTZ_ORE,
    ANCIENT_DEBRIS;

    public boolean isAir() {
        return this == AIR;
    }

    /**
     * Every block here but air is a full solid cube.
     */
    public boolean isSolid() {
        return !isAir();
    }
}
