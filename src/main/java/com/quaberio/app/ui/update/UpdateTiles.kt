package com.quaberio.app.ui.update

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.quaberio.app.ui.theme.Crimson
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.update.UpdateCenter

/**
 * Dynamic-version subtitle shown beneath an update action tile. Reads UpdateCenter state:
 * "What's new in v<current>" for Patch Notes; "v<latest> available" (in crimson) for
 * Check Updates when an update is waiting, "Checking…" while a check runs, or
 * "Current: v<current>" otherwise.
 *
 * [sizeSp] is the subtitle's text size in sp.
 */
@Composable
fun UpdateTileSubtitle(action: UpdateTileAction, sizeSp: Int) {
    val state by UpdateCenter.state.collectAsState()
    val (text, isUpdateAvailable) = when (action) {
        UpdateTileAction.PATCH_NOTES -> ("What's new in v${state.currentName}") to false
        UpdateTileAction.CHECK_UPDATES -> when {
            // Checking is tested first, so during a recheck "Checking…" replaces the crimson
            // update label.
            state.checking -> "Checking…" to false
            state.updateAvailable ->
                "v${state.manifest?.latestVersionName} available" to true
            else -> "Current: v${state.currentName}" to false
        }
    }
    // The state is still collected above, so this recomposes and shows the text once currentName
    // is filled in.
    if (state.currentName.isBlank()) return  // nothing to show until the current version is known
    val color = if (isUpdateAvailable) Crimson else Ink.copy(alpha = 0.6f)
    Text(
        text = text,
        color = color,
        fontSize = sizeSp.sp,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}
