package com.quaberio.app.data

/** A whole sync document (favorites + progress). Empty maps = empty document. */
data class SyncDoc(
    val fav: Map<String, FavEntry> = emptyMap(),
    val prog: Map<String, ProgEntry> = emptyMap(),
) { val isEmpty get() = fav.isEmpty() && prog.isEmpty() }
