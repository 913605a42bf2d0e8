package com.quaberio.app.data

/**
 * Live volume-boost gain (1.0–2.0), set from a settings percentage.
 */
object VolumeBoost {
    const val MAX_PERCENT = 200
    const val MIN_PERCENT = 100

    /**
     * Current gain multiplier.
     * Volatile so apply on one thread is seen by readers of gain on others; starts at 1.0.
     */
    @Volatile
    var gain = 1f
        private set

    /** Clamps a settings percentage to the supported 100–200% range. */
    fun clamp(percent: Int): Int = percent.coerceIn(MIN_PERCENT, MAX_PERCENT)

    /** The multiplier for a settings percentage. */
    fun gainOf(percent: Int): Float {
        // e.g. 150 gives 1.5; 50 clamps to 1.0 and 300 to 2.0.
        return clamp(percent) / 100f
    }

    /** Sets the multiplier from a settings percentage (clamped to 100–200%). */
    fun apply(percent: Int) {
        gain = gainOf(percent)
    }
}
