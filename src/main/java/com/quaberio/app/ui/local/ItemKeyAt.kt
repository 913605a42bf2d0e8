package com.quaberio.app.ui.local

/** Extracts the stable key for the item at [index] in [items]. */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and key must give each item its own value.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
