/*
 * Suspending wrapper that returns the repository's offline-sources lookup result unchanged.
 */
package com.quaberio.app.local

internal suspend fun LocalMediaViewModel.offlineSourcesLookup() =
    repo.offlineSources()
