package com.quaberio.app.ui.tv

/** Maps a grid index to the content type of the item at that index. */
internal class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // p1 must be a valid index into items, or this throws.
        return contentType(items[p1])
    }
}
