/*
 * A sealed set of menu targets, so an exhaustive when must handle continue entries, shows with
 * their episodes, and single titles.
 */
package com.quaberio.app.ui.local

import com.quaberio.app.local.ContinueEntry
import com.quaberio.app.local.LocalItem

/** What the poster menu acts on. */
sealed interface PosterMenuTarget {
    data class Continue(val entry: ContinueEntry) : PosterMenuTarget
    data class Show(val name: String, val episodes: List<LocalItem>) : PosterMenuTarget
    data class Title(val item: LocalItem) : PosterMenuTarget
}
