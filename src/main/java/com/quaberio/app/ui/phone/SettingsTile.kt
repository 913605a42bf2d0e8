package com.quaberio.app.ui.phone

import androidx.compose.ui.graphics.vector.ImageVector
import com.quaberio.app.SettingsSection
import com.quaberio.app.ui.update.UpdateTileAction

/**
 * section may be null, and action defaults to null.
 */
private data class SettingsTile(
    val section: SettingsSection?,
    val label: String,
    val icon: ImageVector,
    val action: UpdateTileAction? = null,
)
