/*
 * Pairs repo.sources() with repo.loadIndex(), calling them in that order.
 */
package com.quaberio.app.local

internal fun LocalMediaViewModel.sourcesAndIndex() = repo.sources() to repo.loadIndex()
