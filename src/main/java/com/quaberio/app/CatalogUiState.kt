package com.quaberio.app

import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.Channel
import com.quaberio.app.data.ContentKind
import com.quaberio.app.data.DEFAULT_CATEGORIES
import com.quaberio.app.data.EpgEntry
import com.quaberio.app.data.ParentalKind
import com.quaberio.app.data.SpeedTestResult

/** Immutable UI snapshot of the catalog, with memoized derived slices. */
data class CatalogUiState(
    val settings: AppSettings = AppSettings(),
    val channels: List<Channel> = emptyList(),
    val tab: AppTab = AppTab.LIVE,
    /** The tab to return to when backing out of Settings. */
    val settingsReturn: AppTab? = null,
    val category: String = "All",
    val activeId: String? = null,
    val statusMessage: String = "",
    val busy: Boolean = false,
    val fullscreen: Boolean = false,
    val hydrated: Boolean = false,
    val needsSignIn: Boolean = true,
    val settingsSection: SettingsSection = SettingsSection.GRID,
    /** Guide entries for all channels; per-channel slices are derived. */
    val epgEntries: List<EpgEntry> = emptyList(),
    val epgBusy: Boolean = false,
    /** When true, hidden categories show up in every list. */
    val revealHidden: Boolean = false,
    val parentalGate: ParentalGate = ParentalGate.Enter,
    val parentalError: String? = null,
    val multiScreen: Boolean = false,
    val maxConnections: Int? = null,
    val epgInbuiltOk: Boolean = true,
    val previewArmed: Boolean = false,
    val guideFromHome: Boolean = false,
    /** Per-channel EPG entries; preferred over [epgEntries] when non-empty. */
    val channelEpg: Map<String, List<EpgEntry>> = emptyMap(),
    val channelEpgLoading: Set<String> = emptySet(),
    val speedTest: SpeedTestResult = SpeedTestResult(),
    val catalogUpdatedMs: Long = 0L,
    val catalogBusy: Boolean = false,
    val expirationMs: Long? = null,
    val expirationKnown: Boolean = false,
    val searchQuery: String = "",
    val signInError: String = "",
    /** The series opened by openSeries, and its episodes from the panel's get_series_info. */
    val seriesId: String? = null,
    val episodes: List<Channel> = emptyList(),
) {
    // Memo keys that guard the heavy derived slices.
    private val libraryKeys: Array<Any?>
        get() = arrayOf(channels, tab, settings, revealHidden)

    val library: List<Channel> get() = channels

    /**
     * Keyed on channels alone because the map reads nothing else. Any later dependency must be
     * added to the key array, or a stale map is reused.
     */
    private val byId: Map<String, Channel> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        DerivedMemo.byId.get(arrayOf(channels)) { channels.associateBy(Channel::id) }
    }

    private val epgByChannel: Map<String, List<EpgEntry>> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        DerivedMemo.epgByChannel.get(arrayOf(epgEntries)) { epgEntries.groupBy { it.channelId } }
    }

    /** Channels of the current tab's content kind, minus the hidden ones. */
    private val tabKindList: List<Channel> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // The keys cover everything this block reads: tab, library, and isHiddenNow through
        // settings and revealHidden. Category is left out because the list does not depend on it.
        DerivedMemo.tabKindList.get(libraryKeys) {
            val kind = when (tab) {
                AppTab.MOVIES -> ContentKind.MOVIE
                AppTab.SERIES -> ContentKind.SERIES
                else -> ContentKind.LIVE
            }
            library.filter { it.kind == kind }.filterNot(::isHiddenNow)
        }
    }

    val favoriteIds: Set<String> by lazy(LazyThreadSafetyMode.PUBLICATION) { settings.activeFavorites }

    /** Per-category counts for the current tab, including the
     *  pseudo-categories. */
    val categoryCounts: Map<String, Int> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Counts come from the hidden-filtered tabKindList, so hidden categories never inflate the
        // totals.
        DerivedMemo.categoryCounts.get(libraryKeys) {
            val list = tabKindList
            val counts = list.groupingBy { it.category }.eachCount().toMutableMap()
            // This runs after grouping, so a provider category literally named "All" has its count
            // overwritten by the total.
            counts["All"] = list.size
            counts[FAVORITES_CATEGORY] = list.count { it.id in favoriteIds }
            val tabIds = list.mapTo(HashSet()) { it.id }
            counts[HISTORY_CATEGORY] = settings.channelHistory.count { it in tabIds }
            // With a limit of 50 and 120 dated channels this yields 50. Channels with addedMs of 0
            // are never counted.
            counts[RECENT_CATEGORY] = minOf(
                settings.recentlyAddedLimit,
                list.count { it.addedMs > 0 },
            )
            counts.toMap()
        }
    }

    /** Channels for the active tab + category, with the reveal rule
     *  applied. */
    val filtered: List<Channel> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Category joins the keys here because computeFiltered branches on it.
        DerivedMemo.filtered.get(arrayOf(channels, tab, settings, revealHidden, category)) {
            computeFiltered()
        }
    }

    /** Category row: pseudo-categories first, then the provider categories
     *  (ordered by [orderLocals] on Live), plus cross-links between Live and
     *  Movies/Series. */
    val categories: List<String> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        DerivedMemo.categories.get(libraryKeys) { computeCategories() }
    }

    /** The selected channel if it is visible, otherwise the top of the
     *  filtered list. */
    val active: Channel? by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Falls back when activeId is null, unknown or currently hidden. The result is null only
        // when filtered is empty.
        visibleChannelById(activeId) ?: filtered.firstOrNull()
    }

    /** Live channels that aren't hidden. */
    val visibleLive: List<Channel> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        library.filter { it.kind == ContentKind.LIVE && !isHiddenNow(it) }
    }

    /** Whether the current reveal state hides [ch]. */
    fun isHiddenNow(ch: Channel): Boolean = !revealHidden && settings.isCategoryHidden(ch.kind, ch.category)

    /** Same check as [isHiddenNow], by kind and category. */
    fun isCategoryHiddenNow(kind: ContentKind, category: String): Boolean =
        !revealHidden && settings.isCategoryHidden(kind, category)

    fun visibleChannelById(id: String?): Channel? = channelById(id)?.takeUnless(::isHiddenNow)

    /** A library channel, or an episode of the opened series. */
    fun channelById(id: String?): Channel? = id?.let { byId[it] ?: episodes.firstOrNull { e -> e.id == it } }

    fun isFavorite(id: String?): Boolean = id != null && id in favoriteIds

    /** EPG entries for [channelId], shifted by the configured timeshift and
     *  sorted by start. */
    fun entriesFor(channelId: String?): List<EpgEntry> {
        if (channelId == null) return emptyList()
        // For example, 2 hours gives 7_200_000 ms. A negative setting moves entries earlier.
        val shiftMs = settings.epgTimeshiftHours * 3600_000L
        // An empty per-channel list falls through to the grouped full guide instead of showing
        // nothing.
        return (channelEpg[channelId]?.takeIf { it.isNotEmpty() }
            ?: epgByChannel[channelId].orEmpty())
            .map { entry ->
                if (shiftMs == 0L) {
                    entry
                } else {
                    entry.copy(startMs = entry.startMs + shiftMs, endMs = entry.endMs + shiftMs)
                }
            }
            .sortedBy { it.startMs }
    }

    private fun computeFiltered(): List<Channel> {
        var list = library.filter {
            when (tab) {
                AppTab.MOVIES -> it.kind == ContentKind.MOVIE
                AppTab.SERIES -> it.kind == ContentKind.SERIES
                else -> it.kind == ContentKind.LIVE
            }
        }
        // Pseudo-categories only apply on browsing tabs; the Settings tab
        // ignores the category.
        val onBrowseTab = tab != AppTab.SETTINGS
        // Pseudo-categories are tested before "All" and the plain category match. On the Settings
        // tab every branch falls through to the whole kind list.
        list = when {
            category == FAVORITES_CATEGORY && onBrowseTab ->
                list.filter { it.id in favoriteIds }
            category == HISTORY_CATEGORY && onBrowseTab -> {
                val byId = list.associateBy(Channel::id)
                // Keeps history order and drops ids that are not of this tab's kind.
                settings.channelHistory.mapNotNull(byId::get)
            }
            category == RECENT_CATEGORY && onBrowseTab ->
                list.filter { it.addedMs > 0 }.sortedByDescending { it.addedMs }.take(settings.recentlyAddedLimit)
            category == "All" || tab == AppTab.SETTINGS -> list
            else -> list.filter { it.category == category }
        }
        // Applied last so every pseudo-category also respects hidden categories.
        return list.filterNot(::isHiddenNow)
    }

    /** The programme on right now, and the upcoming one after it. */
    fun nowNext(channelId: String?): Pair<EpgEntry?, EpgEntry?> {
        if (channelId == null) return null to null
        val now = System.currentTimeMillis()
        val all = entriesFor(channelId)
        // Intervals are half-open: a show ending exactly now no longer counts as airing.
        val airing = all.firstOrNull { now < it.endMs && it.startMs <= now }
        // Relies on entriesFor sorting by start. When nothing airs, the next show is the first one
        // starting at or after now.
        val next = all.firstOrNull { it.startMs >= (airing?.endMs ?: now) }
        return airing to next
    }

    /** Title of the programme airing now on the channel, or null. */
    fun nowTitle(channelId: String?): String? {
        if (channelId == null) return null
        val now = System.currentTimeMillis()
        return entriesFor(channelId).firstOrNull { now < it.endMs && it.startMs <= now }?.title
    }

    /** Ordered category row: pseudo-categories (Favorites first), then the
     *  provider categories of the current tab, then the cross-links. */
    private fun computeCategories(): List<String> {
        val out = linkedSetOf(FAVORITES_CATEGORY)
        // History only earns its bucket on Live.
        if (tab == AppTab.LIVE && settings.historyLimit > 0) {
            out += HISTORY_CATEGORY
        }
        if (settings.recentlyAddedLimit > 0 && tabKindList.any { it.addedMs > 0 }) {
            out += RECENT_CATEGORY
        }
        out += "All"
        // Used below to detect that the provider contributed no categories.
        val pseudoCount = out.size
        val actual = linkedSetOf<String>()
        tabKindList.forEach { if (it.category !in out) actual += it.category }
        out += if (tab == AppTab.LIVE) orderLocals(actual.toList()) else actual
        // Fall back to the default categories when the provider has none.
        if (out.size == pseudoCount) {
            DEFAULT_CATEGORIES.forEach(out::add)
        }
        // Cross-link from Live to the on-demand Movies/Series roots when the
        // provider actually has them (and they aren't all hidden).
        if (tab == AppTab.LIVE) {
            // Checks the whole library because tabKindList only holds Live channels on this tab.
            if (library.any { it.kind == ContentKind.MOVIE && !isHiddenNow(it) }) out += MOVIES_LINK
            if (library.any { it.kind == ContentKind.SERIES && !isHiddenNow(it) }) out += SERIES_LINK
        } else if (tab == AppTab.MOVIES || tab == AppTab.SERIES) {
            out += LIVE_LINK
        }
        return out.toList()
    }

    /** Search hits for [searchQuery] (at least two characters) across the
     *  whole library: names containing the query, prefix matches first,
     *  hidden rows excluded, capped at 80. */
    val searchResults: List<Channel> get() {
        val q = searchQuery.trim()
        // Queries shorter than two characters after trimming return nothing.
        if (q.length < 2) return emptyList()
        return library
            .asSequence()
            .filter { it.name.contains(q, ignoreCase = true) && !isHiddenNow(it) }
            .sortedBy { !it.name.startsWith(q, ignoreCase = true) }
            .take(80)
            .toList()
    }

    /** Every non-blank category name the library has for [kind], in first-seen
     *  order ([orderLocals] for live). */
    fun parentalCategories(kind: ParentalKind): List<String> {
        val names = linkedSetOf<String>()
        library.forEach {
            // Hidden categories are not filtered out here, and blank names are skipped.
            if (ParentalKind.of(it.kind) == kind && it.category.isNotBlank()) {
                names += it.category
            }
        }
        return if (kind == ParentalKind.LIVE) orderLocals(names.toList()) else names.toList()
    }
}
