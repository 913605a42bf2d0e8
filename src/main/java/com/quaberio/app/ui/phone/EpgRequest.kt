/*
 * Asks the view model for EPG data for the active channel, passing null when none is active.
 */
package com.quaberio.app.ui.phone

import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel

internal suspend fun requestActiveChannelEpg(
    model: CatalogViewModel,
    state: CatalogUiState,
) {
    model.requestChannelEpg(state.active?.id)
}
