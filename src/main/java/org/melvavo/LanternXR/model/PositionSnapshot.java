package org.melvavo.LanternXR.model;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/**
 * Where a player stood at one recorded moment. RayTraceTask hands in the look direction too, but
 * no analysis reads it, so only the position is kept.
 */
public final class PositionSnapshot {

    private final double x;
    private final double y;
    private final double z;

    public PositionSnapshot(final Location location, final Vector direction) {
        this.x = location.getX();
        this.y = location.getY();
        this.z = location.getZ();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
