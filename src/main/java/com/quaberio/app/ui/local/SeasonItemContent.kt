package com.quaberio.app.ui.local

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.quaberio.app.local.InfoTarget
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.LocalUiState
import com.quaberio.app.local.SeasonGroup
import com.quaberio.app.local.seasonKey

/** Renders the [LazyItemScope] slot for a season tile at [index] in [items]. */
private class SeasonItemContent(
    private val items: List<Any?>,
    private val uiState: LocalUiState,
    private val vm: LocalMediaViewModel,
    private val isTv: Boolean,
    private val target: InfoTarget,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // This cast throws unless every entry in items is a SeasonGroup.
        val g = items[index] as SeasonGroup
        // TV tiles use 110dp and phone tiles 90dp; a click opens show info at this season's key.
        SeasonCard(
            g,
            uiState.resume,
            vm,
            if (isTv) 110.dp else 90.dp,
            { vm.infoOpenShow(target, seasonKey(g.season)) },
        )
    }
}
