package com.quaberio.app.data

/** One programme guide entry. Times are epoch-millis. */
data class EpgEntry(
    val channelId: String,
    val title: String,
    val startMs: Long,
    val endMs: Long,
    val description: String? = null,
) {
    /**
     * End is exclusive, so an entry whose start equals its end is never current.
     */
    fun isNow(): Boolean {
        val now = System.currentTimeMillis()
        return now in startMs until endMs
    }
}
