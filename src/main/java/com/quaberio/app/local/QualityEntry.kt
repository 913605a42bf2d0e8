package com.quaberio.app.local

/** Stored quality detail + failure flag for a local file. */
data class QualityEntry(val quality: PosterQuality?, val atMs: Long) {
    /** A file whose fetch failed is re-eligible for a retry after 10 minutes. */
    fun failedRetryDue(now: Long) = quality == null && now - atMs >= QUALITY_RETRY_MS
}
