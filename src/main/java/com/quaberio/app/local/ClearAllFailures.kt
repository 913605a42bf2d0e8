/*
 * Clears recorded quality-cache failures first, then the repository's art failures.
 */
package com.quaberio.app.local

internal suspend fun LocalMediaViewModel.clearAllFailures() {
        qualityCache.clearFailures()
        repo.clearArtFailures()
    }
