/*
 * Maps each update tile action to the UpdateCenter call that run() makes.
 */
package com.quaberio.app.ui.update

import com.quaberio.app.update.UpdateCenter

enum class UpdateTileAction {
    PATCH_NOTES,
    CHECK_UPDATES,
    ;

    fun run() {
        // Every constant needs a branch here, or run() does nothing for it.
        when (this) {
            PATCH_NOTES -> UpdateCenter.openPatchNotes()
            CHECK_UPDATES -> UpdateCenter.check(true)
        }
    }
}
