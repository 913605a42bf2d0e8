package com.quaberio.app.local

import com.quaberio.app.data.ProgEntry

/** Progress entry [r] to apply for [uri]; [stampOnly] marks a stamp-only update. */
data class ApplySyncProgressOp(val uri: String, val r: ProgEntry, val stampOnly: Boolean) {
    /**
     * Prints as "Op(...)" rather than under the class name.
     */
    override fun toString(): String = "Op(uri=$uri, r=$r, stampOnly=$stampOnly)"
}
