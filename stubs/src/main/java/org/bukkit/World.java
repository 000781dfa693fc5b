/*
 * Stand-in for Paper's API: one world whose blocks are air until set.
 */
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

/**
 * A class with a sparse map of set blocks, where Bukkit's World is an interface over generated
 * terrain; any block never set reads as AIR here.
 */
public final class World {
    /**
     * Lacks Bukkit's CUSTOM constant.
     */
    public enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }

    private record Key(int x, int y, int z) {
    }

    private final Map<Key, Material> blocks = new HashMap<>();
    private Environment environment = Environment.NORMAL;

    public Block getBlockAt(final int x, final int y, final int z) {
        return new Block(this, x, y, z);
    }

    public Material getTypeAt(final int x, final int y, final int z) {
        return blocks.getOrDefault(new Key(x, y, z), Material.AIR);
    }

    public void setTypeAt(final int x, final int y, final int z, final Material type) {
        if (type.isAir()) {
            blocks.remove(new Key(x, y, z));
        } else {
            blocks.put(new Key(x, y, z), type);
        }
    }

    /**
     * Sets every block of the box between the two corners, both included.
     */
    public void fill(final int x1, final int y1, final int z1, final int x2, final int y2, final int z2,
                     final Material type) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    setTypeAt(x, y, z, type);
                }
            }
        }
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(final Environment environment) {
        this.environment = environment;
    }
}
