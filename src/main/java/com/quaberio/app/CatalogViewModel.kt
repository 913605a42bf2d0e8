package com.quaberio.app

// Catalog category names.
const val FAVORITES_CATEGORY = "Favorites"
const val HISTORY_CATEGORY = "Recently Watched"
const val RECENT_CATEGORY = "Recently Added"
// Navigation links listed among the categories.
const val MOVIES_LINK = "Movies  ›"
const val SERIES_LINK = "Series  ›"
const val LIVE_LINK = "‹  Live TV"

/** Categories that are not sent by the provider. */
val PSEUDO_CATEGORIES =
    setOf(FAVORITES_CATEGORY, HISTORY_CATEGORY, RECENT_CATEGORY, "All",
        MOVIES_LINK, SERIES_LINK, LIVE_LINK)

// Hoisted: compile each regex once, not per call.
private val LOCAL_CATEGORY = Regex("(?<![a-z])locals?(?![a-z])", RegexOption.IGNORE_CASE)
private val NETWORK_TV_CATEGORY = Regex("network\\s*tv", RegexOption.IGNORE_CASE)
private val NETWORK_CATEGORY = Regex("network", RegexOption.IGNORE_CASE)
private val SPORT_CATEGORY = Regex("sport", RegexOption.IGNORE_CASE)

/**
 * Category ordering for the "Locals first" setting.
 *
 * Categories whose name contains `local` or `locals` as a whole word
 * (case-insensitive, not inside a longer word: "Locals TV" matches,
 * "Localization" does not) move as one block, keeping their relative
 * order. They go directly below the first "Network TV" category; failing
 * that, below the first non-Sport "network" category; failing that,
 * below the first "network" category. With no such anchor they go to the
 * very top. All other categories keep their order.
 */
fun orderLocals(cats: List<String>): List<String> {
    val locals = cats.filter { LOCAL_CATEGORY.containsMatchIn(it) }
    // With no local categories the input list itself is returned unchanged.
    if (locals.isEmpty()) return cats
    val rest = cats.filterNot { LOCAL_CATEGORY.containsMatchIn(it) }
    // The anchor is picked from the non-local categories only, so a local category whose name also
    // contains "network" never anchors itself.
    val anchor = rest.firstOrNull { NETWORK_TV_CATEGORY.containsMatchIn(it) }
        ?: rest.firstOrNull { NETWORK_CATEGORY.containsMatchIn(it) && !SPORT_CATEGORY.containsMatchIn(it) }
        ?: rest.firstOrNull { NETWORK_CATEGORY.containsMatchIn(it) }
        ?: return locals + rest
    // Insert just after the anchor. Example: rest [A, Network TV, B] and locals [Locals] give [A,
    // Network TV, Locals, B].
    val at = rest.indexOf(anchor) + 1
    return rest.take(at) + locals + rest.drop(at)
}
