package com.quaberio.app

import com.quaberio.app.data.AppSettings

import kotlinx.coroutines.flow.update

internal suspend fun CatalogViewModel.reloadFromSettings(s: AppSettings) {
    // The busy flag spans the whole Xtream load; errors are reported through status instead.
    _ui.update { it.copy(catalogBusy = true) }
    loadXtreamInternal(s.xtream, storeOnly = false, updateStatusOnError = true)
    _ui.update { it.copy(catalogBusy = false) }
}
