/*
 * Stand-in for Paper's API: a view of one block position in a world.
 */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(final World world, final int x, final int y, final int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getTypeAt(x, y, z);
    }

    /**
     * Stores the type with no physics, unlike Paper, whose setType applies physics by default.
     */
    public void setType(final Material type) {
        world.setTypeAt(x, y, z, type);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
