/*
 * Returns repo.classifyRevStale() directly, adding no logic of its own.
 */
package com.quaberio.app.local

internal fun LocalMediaViewModel.revisionStale() = repo.classifyRevStale()
