package com.quaberio.app.ui.tv

// ──────── DEFAULT LAMBDA (returns null for every item) ────────

internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null makes the grid fall back to using each item's position as its key.
     */
    override fun invoke(p1: Any?): Any? = null
}
