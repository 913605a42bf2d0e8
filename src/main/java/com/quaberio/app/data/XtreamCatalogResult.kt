/*
 * Result of a catalogue load: on success it holds channels, counts and account details; on failure
 * it holds error text and its kind.
 */
package com.quaberio.app.data

data class XtreamCatalogResult(
    val ok: Boolean,
    val channels: List<Channel> = emptyList(),
    val counts: Counts = Counts(),
    val error: String? = null,
    val maxConnections: Int? = null,
    val defaultFormat: StreamFormat? = null,
    val expMs: Long? = null,
    val errorKind: SignInError? = null
) {
    data class Counts(val live: Int = 0, val movies: Int = 0, val series: Int = 0, val total: Int = 0)
}
