package com.quaberio.app.local

/**
 * Same clears as clearArtFailuresResult in reverse order, result discarded.
 */
private suspend fun LocalMediaViewModel.clearAllFailures() {
        qualityCache.clearFailures()
        repo.clearArtFailures()
    }
