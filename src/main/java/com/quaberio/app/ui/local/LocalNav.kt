package com.quaberio.app.ui.local

import com.quaberio.app.local.LocalItem
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.LocalTab
import com.quaberio.app.local.folderFocusKey
import kotlinx.coroutines.flow.update

// Navigation steps of the library screens that the view model does not declare yet; each one
// only moves LocalUiState, as the view model's own openShowFrom / infoOpenShow do.

internal fun LocalMediaViewModel.setTab(tab: LocalTab) = _ui.update {
    it.copy(tab = tab, openShow = null, openGroups = emptyList(), openSeasonKey = null, openFolder = null,
        query = "", focusKey = null)
}

internal fun LocalMediaViewModel.setQuery(query: String) = _ui.update { it.copy(query = query) }

/** Movies: one collection folder deeper (or back up, with a shorter path). */
internal fun LocalMediaViewModel.openCollection(path: List<String>) = _ui.update { it.copy(openGroups = path) }

/** Shows: the season drilled into; null goes back to the season list. */
internal fun LocalMediaViewModel.openSeason(key: String?) = _ui.update { it.copy(openSeasonKey = key) }

/** Music: the album drilled into; null goes back to the album list. */
internal fun LocalMediaViewModel.openFolder(folder: String?) = _ui.update { it.copy(openFolder = folder) }

internal fun LocalMediaViewModel.openPhotos(photos: List<LocalItem>, index: Int) =
    _ui.update { it.copy(photos = photos, photoIndex = index) }

internal fun LocalMediaViewModel.closePhotos() =
    _ui.update { it.copy(photos = emptyList(), photoIndex = -1, focusUri = it.photos.getOrNull(it.photoIndex)?.uri) }

/** The focus key has been taken by its card. */
internal fun LocalMediaViewModel.clearFocusKey() = _ui.update { it.copy(focusKey = null) }

/** The resume prompt was dismissed without an answer. */
internal fun LocalMediaViewModel.cancelResume() = _ui.update { it.copy(resumeAsk = null) }

/** One step back inside the library; false when there is nothing left to step out of. */
internal fun LocalMediaViewModel.back(): Boolean {
    val s = _ui.value
    when {
        s.photoIndex >= 0 -> closePhotos()
        s.openShow != null && s.openSeasonKey != null -> _ui.update { it.copy(openSeasonKey = null) }
        s.openShow != null -> _ui.update {
            // A show opened from another tab returns there.
            val o = it.origin
            it.copy(openShow = null, openGroups = emptyList(), tab = o?.tab ?: it.tab,
                focusKey = o?.focusKey ?: "show:${s.openShow}", origin = null)
        }
        s.openFolder != null -> _ui.update { it.copy(openFolder = null, focusKey = "album:${s.openFolder}") }
        s.openGroups.isNotEmpty() -> _ui.update {
            it.copy(openGroups = s.openGroups.dropLast(1), focusKey = folderFocusKey(s.openGroups))
        }
        s.query.isNotEmpty() -> setQuery("")
        s.tab != LocalTab.HOME -> setTab(LocalTab.HOME)
        else -> return false
    }
    return true
}
