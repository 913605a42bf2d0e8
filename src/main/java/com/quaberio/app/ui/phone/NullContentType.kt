package com.quaberio.app.ui.phone

/** Default content type for list items: always null. */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item shares the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
