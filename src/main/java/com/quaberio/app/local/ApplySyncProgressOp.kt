package com.quaberio.app.local

import com.quaberio.app.data.ProgEntry

/** Progress entry [r] to apply for [uri]; [stampOnly] marks a stamp-only update. */
data class `LocalMediaRepository$applySyncProgress$Op`(val uri: String, val r: ProgEntry, val stampOnly: Boolean) {
    /**
     * Prints as "Op(...)" rather than the full backticked class name.
     */
    override fun toString(): String = "Op(uri=$uri, r=$r, stampOnly=$stampOnly)"
}
