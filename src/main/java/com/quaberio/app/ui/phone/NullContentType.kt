package com.quaberio.app.ui.phone

/** Default content type for list items: always null. */
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item shares the same null content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
