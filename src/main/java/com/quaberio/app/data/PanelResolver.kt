package com.quaberio.app.data

/**
 * Resolves the panel base URL. The cached value is loaded once; after that a fresh value is fetched at
 * most once per 30 s. Only validated URLs are adopted, the last good one is kept on failure, and every
 * newly adopted URL is written back to the cache.
 */
class PanelResolver(
    private val readCache: () -> String?,
    private val writeCache: (String) -> Unit,
    private val fetch: () -> String?,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // Null until the first fetch attempt, so the first refresh always fetches.
    private var lastAttempt: Long? = null
    private var loaded = false

    @Volatile var current: String = DEFAULT_XTREAM_SERVER
        private set

    @Synchronized fun refresh(): String {
        if (!loaded) {
            // The cache is read only once. A failing, null or invalid read falls back to the
            // built-in default.
            current = validatedPanelUrl(runCatching { readCache() }.getOrNull()) ?: DEFAULT_XTREAM_SERVER
            loaded = true
        }
        val now = clock()
        // Uses a monotonic clock. A negative difference falls outside 0 until 30000, so a clock
        // that went backwards is not throttled.
        val throttled = lastAttempt?.let { now - it in 0 until 30_000L } ?: false
        if (throttled) return current
        lastAttempt = now
        // A failed or invalid fetch leaves current unchanged and still uses up the 30 s window.
        val fresh = validatedPanelUrl(runCatching { fetch() }.getOrNull())
        if (fresh != null) {
            current = fresh
            // A failed cache write is ignored. The new URL is still in use for this instance.
            runCatching { writeCache(fresh) }
        }
        return current
    }
}
