/*
 * Immutable record of the values describing one mined ore, flattened into a float array by
 * toFeatureArray. The nested Builder collects values through named setters and hands them to the
 * constructor in declaration order. Any setter not called leaves Java's default of 0 or false,
 * except minLookAngleToOre, which starts at 180. Array positions follow the order written in
 * toFeatureArray, so adding, removing or reordering a field shifts what each index holds.
 */
package org.melvavo.LanternXR.model;

public final class MiningData {

    /**
     * Kept as an int and emitted as a float; the meaning of each index value is set by whoever
     * builds the record.
     */
    private final int oreTypeIndex;
    private final int yLevel;
    private final int environment;
    private final int veinSize;
    private final int exposedSidesCount;
    private final int nearestAirDistance;

    /**
     * Booleans become 1.0f or 0.0f in the feature array.
     */
    private final boolean wasVisibleFromPath;

    private final int stoneBroken;

    /**
     * Float fields go into the array unchanged; int fields are widened to float, which is exact
     * for magnitudes up to 2^24.
     */
    private final float timeDelta;
    private final float distDelta;
    private final float pathEfficiency;
    private final int straightDigDistance;

    private final float directionChangeAngle;

    private final boolean wallLook;
    private final int wallLookCount;
    private final int wallLookDuration;
    private final float minLookAngleToOre;

    private final int consecutiveHiddenFinds;
    private final float sessionHiddenOreRatio;
    
    /**
     * Several adjacent parameters share a type, so passing two in the wrong order still compiles;
     * the Builder's named setters avoid that.
     */
    public MiningData(
        final int oreTypeIndex,
        final int yLevel,
        final int environment,
        final int veinSize,
        final int exposedSidesCount,
        final int nearestAirDistance,
        final boolean wasVisibleFromPath,
        final int stoneBroken,
        final float timeDelta,
        final float distDelta,
        final float pathEfficiency,
        final int straightDigDistance,
        final float directionChangeAngle,
        final boolean wallLook,
        final int wallLookCount,
        final int wallLookDuration,
        final float minLookAngleToOre,
        final int consecutiveHiddenFinds,
        final float sessionHiddenOreRatio
    ) {
        this.oreTypeIndex = oreTypeIndex;
        this.yLevel = yLevel;
        this.environment = environment;
        this.veinSize = veinSize;
        this.exposedSidesCount = exposedSidesCount;
        this.nearestAirDistance = nearestAirDistance;
        this.wasVisibleFromPath = wasVisibleFromPath;
        this.stoneBroken = stoneBroken;
        this.timeDelta = timeDelta;
        this.distDelta = distDelta;
        this.pathEfficiency = pathEfficiency;
        this.straightDigDistance = straightDigDistance;
        this.directionChangeAngle = directionChangeAngle;
        this.wallLook = wallLook;
        this.wallLookCount = wallLookCount;
        this.wallLookDuration = wallLookDuration;
        this.minLookAngleToOre = minLookAngleToOre;
        this.consecutiveHiddenFinds = consecutiveHiddenFinds;
        this.sessionHiddenOreRatio = sessionHiddenOreRatio;
    }

    /**
     * Builds a new 19-element array on each call, in declaration order: index 0 is oreTypeIndex, 6
     * is wasVisibleFromPath as 1 or 0, 13 is wallLook as 1 or 0, 16 is minLookAngleToOre and 18 is
     * sessionHiddenOreRatio.
     */
    public float[] toFeatureArray() {
        return new float[] {
            oreTypeIndex,
            yLevel,
            environment,
            veinSize,
            exposedSidesCount,
            nearestAirDistance,
            wasVisibleFromPath ? 1.0f : 0.0f,
            stoneBroken,
            timeDelta,
            distDelta,
            pathEfficiency,
            straightDigDistance,
            directionChangeAngle,
            wallLook ? 1.0f : 0.0f,
            wallLookCount,
            wallLookDuration,
            minLookAngleToOre,
            consecutiveHiddenFinds,
            sessionHiddenOreRatio
        };
    }

    /**
     * Mutable and unsynchronized; each setter returns the same builder for chaining, and build may
     * be called repeatedly, each time producing a new record from the current values.
     */
    public static class Builder {
        private int oreTypeIndex;
        private int yLevel;
        private int environment;
        private int veinSize;
        private int exposedSidesCount;
        private int nearestAirDistance;
        private boolean wasVisibleFromPath;
        private int stoneBroken;
        private float timeDelta;
        private float distDelta;
        private float pathEfficiency;
        private int straightDigDistance;
        private float directionChangeAngle;
        private boolean wallLook;
        private int wallLookCount;
        private int wallLookDuration;
        /**
         * The only non-zero default, so a record built without calling this setter reports 180 at
         * index 16.
         */
        private float minLookAngleToOre = 180.0F;
        private int consecutiveHiddenFinds;
        private float sessionHiddenOreRatio;

        public Builder oreTypeIndex(int val) {
            this.oreTypeIndex = val;
            return this;
        }

        public Builder yLevel(int val) {
            this.yLevel = val;
            return this;
        }

        public Builder environment(int val) {
            this.environment = val;
            return this;
        }

        public Builder veinSize(int val) {
            this.veinSize = val;
            return this;
        }

        public Builder exposedSidesCount(int val) {
            this.exposedSidesCount = val;
            return this;
        }

        public Builder nearestAirDistance(int val) {
            this.nearestAirDistance = val;
            return this;
        }

        public Builder wasVisibleFromPath(boolean val) {
            this.wasVisibleFromPath = val;
            return this;
        }

        public Builder stoneBroken(int val) {
            this.stoneBroken = val;
            return this;
        }

        public Builder timeDelta(float val) {
            this.timeDelta = val;
            return this;
        }

        public Builder distDelta(float val) {
            this.distDelta = val;
            return this;
        }

        public Builder pathEfficiency(float val) {
            this.pathEfficiency = val;
            return this;
        }

        public Builder straightDigDistance(int val) {
            this.straightDigDistance = val;
            return this;
        }

        public Builder directionChangeAngle(float val) {
            this.directionChangeAngle = val;
            return this;
        }

        public Builder wallLook(boolean val) {
            this.wallLook = val;
            return this;
        }

        public Builder wallLookCount(int val) {
            this.wallLookCount = val;
            return this;
        }

        public Builder wallLookDuration(int val) {
            this.wallLookDuration = val;
            return this;
        }

        public Builder minLookAngleToOre(float val) {
            this.minLookAngleToOre = val;
            return this;
        }

        public Builder consecutiveHiddenFinds(int val) {
            this.consecutiveHiddenFinds = val;
            return this;
        }

        public Builder sessionHiddenOreRatio(float val) {
            this.sessionHiddenOreRatio = val;
            return this;
        }

        /**
         * No value is checked or clamped; whatever was set, or the default, goes straight into the
         * record.
         */
        public MiningData build() {
            return new MiningData(
                oreTypeIndex,
                yLevel,
                environment,
                veinSize,
                exposedSidesCount,
                nearestAirDistance,
                wasVisibleFromPath,
                stoneBroken,
                timeDelta,
                distDelta,
                pathEfficiency,
                straightDigDistance,
                directionChangeAngle,
                wallLook,
                wallLookCount,
                wallLookDuration,
                minLookAngleToOre,
                consecutiveHiddenFinds,
                sessionHiddenOreRatio
            );
        }
    }


}
