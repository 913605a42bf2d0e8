/*
 * Animates the lazy list to the given item index and discards any exception the scroll throws.
 */
package com.quaberio.app.ui.phone

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollCategoryIntoView(state: LazyListState, idx: Int) {
    runCatching { state.animateScrollToItem(idx) }
}
