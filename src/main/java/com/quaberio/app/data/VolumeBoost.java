package com.quaberio.app.data;

/**
 * Live volume-boost gain (1.0–2.0), set from a settings percentage.
 */
public final class VolumeBoost {
    public static final VolumeBoost INSTANCE = new VolumeBoost();
    public static final int MAX_PERCENT = 200;
    public static final int MIN_PERCENT = 100;
    /**
     * volatile so apply on one thread is seen by getGain on others; starts at 1.0.
     */
    private static volatile float gain = 1f;

    private VolumeBoost() {
    }

    /** Current gain multiplier. */
    public final float getGain() {
        return gain;
    }

    /** Clamps a settings percentage to the supported 100–200% range. */
    public final int clamp(int percent) {
        return Math.min(MAX_PERCENT, Math.max(MIN_PERCENT, percent));
    }

    /** The multiplier for a settings percentage. */
    public final float gainOf(int percent) {
        // e.g. 150 gives 1.5; 50 clamps to 1.0 and 300 to 2.0.
        return clamp(percent) / 100f;
    }

    /** Sets the multiplier from a settings percentage (clamped to 100–200%). */
    public final void apply(int percent) {
        gain = gainOf(percent);
    }
}
