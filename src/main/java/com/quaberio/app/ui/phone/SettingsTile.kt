/*
 * Holds one settings entry's label, icon and targets, and turns a tap on it into a single view
 * model call.
 */
package com.quaberio.app.ui.phone

import androidx.compose.ui.graphics.vector.ImageVector
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.SettingsSection
import com.quaberio.app.ui.update.UpdateTileAction

internal data class SettingsTile(
    val section: SettingsSection?,
    val label: String,
    val icon: ImageVector,
    val action: UpdateTileAction? = null,
) {
    /** Runs the tile's action, or opens its section; an action takes precedence. */
    fun onActivate(vm: CatalogViewModel) {
        // If both action and section are null, activation does nothing, because this when has no
        // else branch.
        when {
            action != null -> vm.onUpdateTileClicked(action)
            section != null -> vm.setSettingsSection(section)
        }
    }
}
