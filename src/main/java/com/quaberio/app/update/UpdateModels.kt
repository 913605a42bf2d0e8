package com.quaberio.app.update

/**
 * Default for [shouldShowPatchNotes]'s `showOnFreshInstall`. When false, a fresh install only
 * gets the patch-notes dialog if it is reported as updated.
 */
const val SHOW_PATCH_NOTES_ON_FRESH_INSTALL = false

/**
 * Merges the manifest's patch notes with the ones bundled in the APK, keyed by build code.
 *
 * Every bundled note is kept. A manifest entry with an empty [PatchNotes.notes] list is ignored.
 * Otherwise, for a build that also has a bundled note:
 *
 * - a manifest entry with sections wins, taking the bundled title/subtitle where its own are null;
 * - a manifest entry without sections gives way to the bundled note if that one has sections or
 *   a title;
 * - in every other case the manifest entry is used.
 *
 * Returns newest-first.
 */
fun mergeNotes(manifest: List<PatchNotes>, bundled: List<PatchNotes>): List<PatchNotes> {
    // Starts from every bundled note, so a build with only a bundled note always survives.
    val byCode = bundled.associateBy { it.versionCode }.toMutableMap()
    for (m in manifest) {
        // An empty manifest entry never replaces anything, including a bundled note for the same
        // build.
        if (m.notes.isEmpty()) continue
        // Looked up in the original bundled list, so with duplicate manifest codes the last
        // non-empty entry wins.
        val b = bundled.find { it.versionCode == m.versionCode }
        byCode[m.versionCode] = when {
            b != null && m.sections.isNotEmpty() ->
                m.copy(
                    title = m.title ?: b.title,
                    subtitle = m.subtitle ?: b.subtitle,
                )
            b != null && (b.sections.isNotEmpty() || b.title != null) -> b
            else -> m
        }
    }
    return byCode.values.sortedByDescending { it.versionCode }
}

/** Preference for [versionChips] among notes sharing a version name: the running build ranks
 * highest, then older builds (newest first), then builds newer than the running one. */
private fun versionChipsRank(currentCode: Int, n: PatchNotes): Long = when {
    n.versionCode == currentCode -> Long.MAX_VALUE
    // Adding a billion lifts every older build above every newer one, which ranks negative. With
    // current 50: build 50 ranks MAX, 40 ranks 1_000_000_040, and 60 ranks -60, which beats 70 at
    // -70.
    n.versionCode <= currentCode -> n.versionCode + 1_000_000_000L
    else -> -n.versionCode.toLong()
}

/**
 * Version chips for the notes screen: one note per [PatchNotes.versionName], picked by
 * [versionChipsRank], in the order of [history].
 */
fun versionChips(history: List<PatchNotes>, currentCode: Int): List<PatchNotes> {
    val best = mutableMapOf<String, PatchNotes>()
    for (n in history) {
        val incumbent = best[n.versionName]
        // Strict comparison keeps the earlier entry on a tie.
        if (incumbent == null || versionChipsRank(currentCode, n) > versionChipsRank(currentCode, incumbent)) {
            best[n.versionName] = n
        }
    }
    // Identity check keeps only the chosen instance, even when an equal copy appears elsewhere in
    // the history.
    return history.filter { best[it.versionName] === it }
}

/**
 * Whether the post-update patch-notes dialog should open this launch.
 *
 * [lastRunCode] is the build recorded on the last run (`null` when none is recorded). With no
 * recorded build the dialog opens if [wasUpdated] or [showOnFreshInstall]; otherwise it opens
 * when [currentCode] is newer than [lastRunCode].
 */
fun shouldShowPatchNotes(
    lastRunCode: Int?,
    currentCode: Int,
    wasUpdated: Boolean,
    showOnFreshInstall: Boolean = SHOW_PATCH_NOTES_ON_FRESH_INSTALL,
): Boolean = when (lastRunCode) {
    // With no recorded build, there is nothing to compare against.
    null -> wasUpdated || showOnFreshInstall
    else -> lastRunCode < currentCode
}

/** Returns " (build N)" when [same] is true, else "". */
private fun buildSuffix(same: Boolean, code: Int): String =
    if (same) " (build $code)" else ""

/** Dialog / notification copy. Build codes are shown only when both names share a base version. */
fun updateOfferText(
    offeredName: String,
    offeredCode: Int,
    installedName: String,
    installedCode: Int,
    required: Boolean = false,
): String {
    // Ignoring "-beta" lets "2.1" and "2.1-beta" match. Requiring positive codes keeps "(build 0)"
    // out when the manifest is absent. Example: "Clones v2.1 (build 41) is ready. You have
    // v2.1-beta (build 40)."
    val same =
        offeredName.removeSuffix("-beta") == installedName.removeSuffix("-beta") &&
            offeredCode > 0 && installedCode > 0
    return buildString {
        append("Clones v").append(offeredName).append(buildSuffix(same, offeredCode))
        append(" is ").append(if (required) "required to keep watching" else "ready")
        append(". You have v").append(installedName).append(buildSuffix(same, installedCode)).append('.')
    }
}

/** Convenience for UI states that already carry the manifest and installed identity. */
fun updateOfferText(s: UpdateUiState, required: Boolean = false): String =
    updateOfferText(
        s.manifest?.latestVersionName.orEmpty(),
        s.manifest?.latestVersionCode ?: 0,
        s.currentName,
        s.currentCode,
        required,
    )

/** Label for the home-screen update action. */
fun homeUpdateLabel(s: UpdateUiState): String = when {
    // Checking takes precedence over a result from an earlier check.
    s.checking -> "CHECKING…"
    s.updateAvailable -> "UPDATE AVAILABLE"
    else -> "CHECK FOR UPDATES"
}
