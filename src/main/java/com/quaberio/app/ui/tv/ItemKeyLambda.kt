package com.quaberio.app.ui.tv

/** Maps a grid index to the key of the item at that index. */
internal class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // p1 must be a valid index into items, or this throws.
        return key(items[p1])
    }
}
