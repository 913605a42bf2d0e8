package com.quaberio.app.util

/**
 * Network snapshot: whether we're online at all and whether the active
 * connection is cellular / metered. Kept tiny and framework-free so the
 * heuristic stays unit-testable.
 *
 *   connected : the link reports an internet capability (or no caps known).
 *   cellular  : transport is CELLULAR, OR the link is metered (no
 *               NET_CAPABILITY_NOT_METERED) and not ethernet.
 *   id        : identifier of the underlying Network, so callers
 *               can tell "same link, capabilities refined" apart from
 *               "switched networks".
 */
data class NetState(
    val connected: Boolean = true,
    val cellular: Boolean = false,
    val id: String = "",
)
