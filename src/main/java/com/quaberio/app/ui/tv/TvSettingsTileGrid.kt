/*
 * Shows a fixed three-column grid of settings tiles, one TV Card per entry in SETTINGS_TILES.
 * Clicking a card hands the view model to that tile's onActivate callback. Each card reports its
 * focus through its own interaction source, which recolors its label.
 */
package com.quaberio.app.ui.tv

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.ui.settings.SettingsTileInset

@Composable
private fun TvSettingsTileGrid(
    tileOutline: Border,
    viewModel: CatalogViewModel,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(SettingsTileInset),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Keying by label means each label in SETTINGS_TILES must be unique, because Compose lazy
        // grids throw on duplicate keys.
        items(
            items = SETTINGS_TILES,
            key = { it.label },
        ) { tile ->
            val tileInteraction = remember { MutableInteractionSource() }
            val tileFocused by tileInteraction.collectIsFocusedAsState()
            Card(
                onClick = { tile.onActivate(viewModel) },
                shape = CardDefaults.shape(MaterialTheme.shapes.large),
                scale = CardDefaults.scale(),
                border = CardDefaults.border(
                    border = tileOutline,
                    focusedBorder = tileOutline,
                    pressedBorder = tileOutline,
                ),
                interactionSource = tileInteraction,
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = tile.label,
                        style = MaterialTheme.typography.titleMedium,
                        color = if (tileFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}
