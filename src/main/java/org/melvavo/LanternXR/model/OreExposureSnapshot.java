/*
 * Immutable holder pairing an ore's block position with two exposure counts taken at one moment;
 * PlayerSession keys these snapshots by that position, so a later snapshot for the same block
 * replaces the earlier one.
 */
package org.melvavo.LanternXR.model;

public final class OreExposureSnapshot {

    private final BlockPos orePosition;
    private final int exposedSidesCount;
    private final int nearestAirDistance;

    public OreExposureSnapshot(final BlockPos orePosition, final int exposedSidesCount, final int nearestAirDistance) {
        this.orePosition = orePosition;
        this.exposedSidesCount = exposedSidesCount;
        this.nearestAirDistance = nearestAirDistance;
    }

    public BlockPos getOrePosition() {
        return orePosition;
    }

    public int getExposedSidesCount() {
        return exposedSidesCount;
    }

    public int getNearestAirDistance() {
        return nearestAirDistance;
    }

}
