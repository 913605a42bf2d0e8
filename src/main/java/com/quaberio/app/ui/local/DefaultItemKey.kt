package com.quaberio.app.ui.local

/** Default content type: null for every item. */
private class DefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type, so content type never tells items apart.
     */
    override fun invoke(item: Any?): Any? = null
}
