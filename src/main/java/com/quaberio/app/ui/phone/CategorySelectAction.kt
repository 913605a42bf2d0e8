/*
 * Click handler for one category: enters the categories back-navigation zone, then sets that
 * category on the view model.
 */
package com.quaberio.app.ui.phone

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

import com.quaberio.app.CatalogViewModel
import com.quaberio.app.ui.LiveBackNav

internal class CategorySelectAction(
    private val viewModel: CatalogViewModel,
    private val cat: String,
    private val inputModeManager: InputModeManager,
    private val channelFocusNonce: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        LiveBackNav.enter(LiveBackNav.Zone.CATEGORIES)
        viewModel.setCategory(cat)
        // Only keyboard input bumps the nonce, so each keyboard selection changes its state even
        // if the category is unchanged; touch selections leave it untouched.
        if (inputModeManager.inputMode == InputMode.Keyboard) {
            channelFocusNonce.intValue += 1
        }
    }
}
