/*
 * Clears the global categories-focus callback on dispose, but only if it is still this same
 * instance, so a newer registration survives.
 */
package com.quaberio.app.ui.phone

import androidx.compose.runtime.DisposableEffectResult

import com.quaberio.app.ui.LiveBackNav

internal class FocusCategoriesDisposer(
    private val focus: () -> Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        if (LiveBackNav.focusCategories === focus) {
            LiveBackNav.focusCategories = null
        }
    }
}
