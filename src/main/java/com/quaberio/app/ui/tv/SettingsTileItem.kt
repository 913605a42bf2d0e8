package com.quaberio.app.ui.tv

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.update.UpdateTileSubtitle

/**
 * Draws one settings tile in a lazy grid, looking up the tile by the index the grid passes in.
 */
internal class SettingsTileItem(
    private val items: List<SettingsTile>,
    private val tileOutline: Border,
    private val viewModel: CatalogViewModel
) : @Composable LazyGridItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(p1: LazyGridItemScope, p2: Int) {

        // p2 must be a valid index into items.
        val tile = items[p2]
        // Remembered so the same source outlives recompositions. It is handed to the Surface so
        // the focus state read below matches what the Surface sees.
        val fr = remember { MutableInteractionSource() }
        val focused by fr.collectIsFocusedAsState()

        // Focus and press scale the tile to 1.1x, so the zIndex raise keeps the focused tile drawn
        // over its neighbours. The outline is the same in every state and glow is off. The colour
        // arguments pair container and content colours for the default, focused and pressed
        // states.
        Surface(
            onClick = {
                // Tiles carrying an `action` run it directly (e.g. the update tile); the rest
                // open their section.
                val action = tile.action
                when {
                    // action takes precedence over section. A tile with neither does nothing when
                    // clicked.
                    action != null -> action.run()
                    else -> tile.section?.let { viewModel.openSettingsSection(it) }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2.2f)
                .zIndex(if (focused) 1f else 0f)
                .testTag("settingsTile/${tile.label}"),
            shape = ClickableSurfaceDefaults.shape(
                shape = RoundedCornerShape(4.dp)
            ),
            colors = ClickableSurfaceDefaults.colors(
                Color.Transparent, Ink, Color.Transparent, Ink, Color.Transparent, Ink
            ),
            scale = ClickableSurfaceDefaults.scale(
                1f, 1.1f, 1.1f
            ),
            border = ClickableSurfaceDefaults.border(tileOutline, tileOutline, tileOutline),
            glow = ClickableSurfaceDefaults.glow(Glow.None, Glow.None, Glow.None),
            interactionSource = fr
        ) {
            Column(
                Modifier.fillMaxSize().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The label doubles as the icon's content description.
                Icon(tile.icon, tile.label, tint = iconBlue, modifier = Modifier.size(40.dp))
                Spacer(Modifier.height(10.dp))
                Text(
                    tile.label,
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
                // Action tiles may show a live status line beneath the label (e.g. update tile).
                tile.action?.let { UpdateTileSubtitle(it, 12) }
            }
        }
    }
}
