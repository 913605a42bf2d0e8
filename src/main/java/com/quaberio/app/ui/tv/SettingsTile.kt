package com.quaberio.app.ui.tv

import androidx.compose.ui.graphics.vector.ImageVector
import com.quaberio.app.SettingsSection
import com.quaberio.app.ui.update.UpdateTileAction

/**
 * section may be null. action is null unless given.
 */
private data class SettingsTile(
    val section: SettingsSection?,
    val label: String,
    val icon: ImageVector,
    val action: UpdateTileAction? = null,
)
