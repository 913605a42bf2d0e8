package com.quaberio.app.ui.local

/** Extracts the content type of the item at [index] in [items]. */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be below items.size; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
