package com.quaberio.app.ui.local

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.SeasonGroup

/** Episode row in the picked season's episode list. */
internal class EpisodeListItem(
    private val list: List<Any?>,
    private val vm: LocalMediaViewModel,
    private val episodeFocus: FocusRequester,
    private val picked: SeasonGroup,
    private val uiDelegate: State<LocalMediaScreenUi>,
    private val longPress: (LocalItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val it = list[index] as LocalItem
        // Null when this episode has no resume entry.
        val resume = uiDelegate.value.resume[it.uri]
        // Only the row whose uri matches focusUri takes episodeFocus. Every other row gets a plain
        // Modifier.
        val modifier =
            if (it.uri == uiDelegate.value.focusUri) Modifier.focusRequester(episodeFocus) else Modifier
        // Rebuilt only when the episode changes, even if a new longPress is passed in.
        val onEpisodeLongPress = remember(it) { episodeLongPress(longPress, it) }
        // Keyed on picked too, so changing the season rebuilds the handler.
        val onEpisodePick = remember(vm, it, picked) { episodePick(vm, it, picked) }
        EpisodeRow(it, resume, vm, modifier, onEpisodeLongPress, onEpisodePick)
    }
}
