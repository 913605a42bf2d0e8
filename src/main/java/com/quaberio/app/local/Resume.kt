package com.quaberio.app.local

/** Resume state: where to continue + whether it's done. */
data class Resume(val positionMs: Long, val durationMs: Long, val updatedMs: Long, val watched: Boolean = false) {
    /**
     * A zero or negative duration gives 0; for example, 45 000 of 60 000 ms gives 0.75.
     */
    val fraction get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    // In progress: past the first 30 s and not yet at 95 % of the duration.
    val inProgress get() = durationMs > 0 && positionMs > 30_000L && positionMs < durationMs * 0.95
}
