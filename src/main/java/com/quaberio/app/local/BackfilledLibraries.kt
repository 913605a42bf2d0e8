/*
 * Returns repo.ensureLibraries() unchanged, adding no logic of its own.
 */
package com.quaberio.app.local

internal fun LocalMediaViewModel.backfill(): Boolean = repo.ensureLibraries()
