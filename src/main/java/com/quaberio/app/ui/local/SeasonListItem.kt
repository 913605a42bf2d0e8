package com.quaberio.app.ui.local

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.SeasonGroup

/** Season card in the seasons grid. */
internal class SeasonListItem(
    private val list: List<Any?>,
    private val vm: LocalMediaViewModel,
    private val posterW: Dp,
    private val uiDelegate: State<LocalMediaScreenUi>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val season = list[index] as SeasonGroup
        val resume = uiDelegate.value.resume
        val onExpand = vm
        // Keyed on vm and season, so the click handler is rebuilt only when either changes.
        val onSeasonClick = remember(vm, season) { seasonClick(vm, season) }
        SeasonCard(season, resume, onExpand, posterW, onSeasonClick)
    }
}
