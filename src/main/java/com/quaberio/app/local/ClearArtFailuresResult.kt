/*
 * Clears repository art failures, then quality-cache failures, returning the latter call's result.
 */
package com.quaberio.app.local

internal suspend fun LocalMediaViewModel.clearArtFailuresResult() = run {
        repo.clearArtFailures()
        qualityCache.clearFailures()
    }
