/*
 * Holds shared failure state in observable flows: fail() counts toward failing, and ok() clears
 * everything, calling onRecovered only after a bad state.
 */
package com.quaberio.app.local

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow

object ArtHealth {
    val failing = MutableStateFlow(false)
    val unreachablePc = MutableStateFlow<String?>(null)   // PC that could not be reached, or null

    @Volatile var onRecovered: (() -> Unit)? = null
    private val fails = AtomicInteger(0)

    fun unreachable(pc: String) { unreachablePc.value = pc }
    fun ok() {
        val wasBad = failing.value || unreachablePc.value != null
        fails.set(0); failing.value = false; unreachablePc.value = null
        // runCatching stops a throwing callback from escaping ok(); reset() clears the same state
        // without calling it.
        if (wasBad) runCatching { onRecovered?.invoke() }
    }
    /**
     * The count keeps rising past three; only ok() or reset() sets it back to zero.
     */
    fun fail(force: Boolean = false) { if (fails.incrementAndGet() >= 3 || force) failing.value = true }
    fun reset() { fails.set(0); failing.value = false; unreachablePc.value = null }
}
