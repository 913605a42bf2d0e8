package com.quaberio.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.ui.theme.glassy
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.surf

// Lays out the row of tabs and, below it, either the PIN panel or the
// category list for the selected tab.
@Composable
private fun ParentalTabs(
    state: CatalogUiState,
    vm: CatalogViewModel,
    isTv: Boolean,
    modifier: Modifier,
) {
    // Saveable so the chosen tab survives configuration changes and state restoration. It starts
    // on LIVE.
    var tab by rememberSaveable { mutableStateOf(PcTab.LIVE) }

    val firstFr = remember { FocusRequester() }
    // Runs once on first composition and focuses the LIVE cell. requestFocus throws if the
    // requester is not yet attached to a node, so a failure is swallowed and simply leaves focus
    // where it was.
    LaunchedEffect(Unit) { runCatching { firstFr.requestFocus() } }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(
                    glassy(surf(Color(0xFF0E0C0D)), 0.72f),
                    RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp),
                )
                .border(1.dp, Ink.copy(0.14f), RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            PcTab.entries.forEach { t ->
                val sel = t == tab
                // Equal weights split the row evenly across all tabs.
                TabCell(
                    label = t.label,
                    selected = sel,
                    isTv = isTv,
                    modifier = Modifier
                        .weight(1f)
                        .then(if (t == PcTab.LIVE) Modifier.focusRequester(firstFr) else Modifier),
                    onClick = { tab = t },
                )
            }
        }

        // Copied to a local because a delegated var cannot be smart-cast. A null kind selects the
        // PIN panel instead of a category list.
        val k = tab.kind
        if (k == null) {
            UpdatePinPanel(state = state, vm = vm, isTv = isTv)
        } else {
            CategoryList(state = state, vm = vm, kind = k, isTv = isTv)
        }
    }
}
