package com.quaberio.app.data

import com.quaberio.app.FAVORITES_CATEGORY
import com.quaberio.app.HISTORY_CATEGORY
import com.quaberio.app.RECENT_CATEGORY

/**
 * Category locking: default categorical locks plus opt-in adult auto-lock, evaluated on category NAMES
 * against [AppSettings.hiddenCategories] / [AppSettings.shownCategories]. Every whole-word rule anchors on a
 * letter/digit boundary, so a rule word inside a larger glued token is not matched unless the pattern itself
 * allows trailing glue. "Adult Swim" and similar non-adult "adult …" phrases are carved out of the rules
 * ([ADULT_SWIM_RE]). All functions are pure and take [AppSettings] + a category NAME. Keys are namespaced per
 * content kind, so Movies/Series/Live keep independent hidden sets.
 */
object HiddenCategories {

    /** Virtual pseudo-rows that must never be filtered. */
    private val PSEUDO = setOf("All", FAVORITES_CATEGORY, HISTORY_CATEGORY, RECENT_CATEGORY)

    /** Human-readable list of the default locks; matching uses [DEFAULT_LOCK_PATTERNS]. */
    val DEFAULT_LOCKED: List<String> = listOf(
        "Events / Eventos", "PPV Events", "Live Events",
        "Religion / Religions / Religious",
        "Latin / Latino / Latinos / Latina / Latinas / Latinoamérica",
        "Canada / Canadian / Canadians", "UK / UKTV / United Kingdom",
        "Big Brother / Big Brothers (also Big-Brother / Big_Brother)", "Brothers TV", "NHL", "Music / Música",
        "Caribbean", "Filipino / Pinoy", "EFL",
        "Adult / Adults / For Adults / Adults Only (also AdultTV, ADULTXXX; not Adulting, Adult Swim, Adult Contemporary / Alternative / Rock / Hits / Education)",
        "XXX (also XXXVOD, XXXLive, MAXXX; not XXXL / XXXLL / XXXLarge)",
        "18+ / +18 / 18 Plus (also 18+Movies)", "Porn / Porno / Pórno (also Pornhub, Pornstars)",
        "Erotic / Erotica / Erótico (also EroticTV)",
    )

    /** Phrases starting with "adult" that are not adult content (Adult Swim, Adult Contemporary / Alternative /
     *  Rock / Hits / Education). They are stripped from the name before any rule runs. Group 1 is the optional
     *  leading boundary char, kept by the replacement so the surrounding separator survives. */
    private val ADULT_SWIM_RE = Regex(
        """(^|[^\p{L}\p{N}])adult\s*(?:swim|contemporary|alternative|rock|hits|education)(?=$|[^\p{L}\p{N}])""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Group 1 is put back and the phrase becomes a space. "Kids/Adult Swim" becomes "Kids/ ", so
     * no rule sees the word "adult".
     */
    private fun withoutAdultSwim(category: String): String =
        ADULT_SWIM_RE.replace(category) { "${it.groupValues[1]} " }

    /** Whole-word match (boundary or string-edge on each side). Group 1 is the optional leading boundary char. */
    internal fun wholeWords(patterns: List<String>): Regex =
        Regex("""(^|[^\p{L}\p{N}])(?:${patterns.joinToString("|")})(?=$|[^\p{L}\p{N}])""", RegexOption.IGNORE_CASE)

    /** The adult-defining name patterns, also part of [DEFAULT_LOCK_PATTERNS]. Several tolerate trailing
     *  letter/digit glue ("adultmovies", "xxxlive", "18+movies", "pornhub") that a plain whole-word rule
     *  would not reach. */
    val ADULT_PATTERNS: List<String> = listOf(
        "adults?",
        "for\\s+adults?",
        "adults?\\s+only",
        "adult(?!ing)[\\p{L}\\p{N}]+",
        "[\\p{L}\\p{N}]*xxx+(?!x)(?!l+(?:arge)?(?![\\p{L}\\p{N}]))[\\p{L}\\p{N}]*",
        "18\\s*\\+[\\p{L}\\p{N}]*", "\\+\\s*18(?!\\p{N})[\\p{L}\\p{N}]*", "18\\s*plus[\\p{L}\\p{N}]*",
        "[\\p{L}\\p{N}]*p[oó]rn[\\p{L}\\p{N}]*",
        "[\\p{L}\\p{N}]*er[oó]tic[\\p{L}\\p{N}]*",
    )

    /** The default-lock name patterns: the general defaults plus [ADULT_PATTERNS]. */
    val DEFAULT_LOCK_PATTERNS: List<String> = listOf(
        "events?", "eventos", "ppv\\s+events", "live\\s+events",
        "religio(?:n|ns|us)", "latin(?:o|os|a|as)?", "latinoam[eé]rica",
        "canad(?:a|ian|ians)", "uk", "uktv", "united\\s+kingdom",
        "big[\\s_-]*brothers?", "brothers\\s+tv", "nhl", "music", "m[uúÚ]sica",
        "caribbean", "filipino", "pinoy", "efl",
    ) + ADULT_PATTERNS

    /** Pre-compiled from [DEFAULT_LOCK_PATTERNS]. */
    private val DEFAULT_LOCKED_RE = wholeWords(DEFAULT_LOCK_PATTERNS)

    /** True when the category NAME matches a default-lock rule (whole words only). */
    fun isDefaultLocked(category: String): Boolean = DEFAULT_LOCKED_RE.containsMatchIn(withoutAdultSwim(category))

    /** Adult tell used by the opt-in adult auto-lock. */
    fun isAdultCategory(category: String): Boolean =
        ADULT_REGEX.containsMatchIn(withoutAdultSwim(category))

    /** True when an enabled rule (default locks or adult auto-lock) hides the category. */
    private fun ruleHidden(s: AppSettings, category: String): Boolean =
        (s.defaultLocks && isDefaultLocked(category)) || (s.autoLockAdult && isAdultCategory(category))

    /** Namespace-scoped key — Movies 'Adult' never collides with Series 'Adult'. */
    fun key(kind: ParentalKind, category: String): String = "${kind.key}|$category"

    /**
     * True if the category is presently hidden. An explicit unlock always wins; default locks apply even
     * without a PIN; manual hides and the adult auto-lock only apply once a PIN is set. Pure.
     */
    fun isHidden(s: AppSettings, kind: ParentalKind, category: String): Boolean {
        // Exact, case-sensitive match, so only these literal row names are exempt.
        if (category in PSEUDO) return false
        val k = key(kind, category)
        // Checked before the default locks, so an explicit unlock overrides them even when no PIN
        // is set.
        if (k in s.shownCategories) return false                           // explicit per-category unlock always wins
        if (s.defaultLocks && isDefaultLocked(category)) return true       // default locks apply with no PIN
        // Without a PIN, manual hides and the adult auto-lock are ignored but stay stored, and
        // they apply again once a PIN exists.
        if (!s.hasPin) return false                                        // custom shields need the PIN
        if (k in s.hiddenCategories) return true                           // explicit manual shield (hide + lock)
        return s.autoLockAdult && isAdultCategory(category)                // opt-in adults auto-lock
    }

    /**
     * Toggle the hide(lock)/unlock state of a category, namespace-scoped, honoring default rules:
     *  • currently HIDDEN → unlock: remove from hidden; if a rule still forces it hidden, record it in shown.
     *  • currently shown + a rule forces hidden → lock: drop any stale shown entry (rule restores it).
     *  • currently shown + no rule → lock manually (adds to hiddenCategories).
     * The current state is judged as if a PIN were set. Pure: returns the updated [AppSettings].
     */
    fun toggle(s: AppSettings, kind: ParentalKind, category: String): AppSettings {
        // The order in isHidden matters: unlock, then default rule, then PIN gate, then manual
        // hide, then adult auto-lock.
        val k = key(kind, category)
        // Uses the caller's real flags. Whether a rule applies depends only on defaultLocks and
        // autoLockAdult, not on the PIN.
        val rule = ruleHidden(s, category)
        // This copy is only read to judge the current state, so the returned settings keep the
        // caller's PIN.
        val settings = if (!s.hasPin) s.copy(parentalPinHash = "x") else s
        val hiddenNow = isHidden(settings, kind, category)
        // Clear the key from both sets first, so after any toggle the key is in at most one of
        // them.
        var hidden = s.hiddenCategories - k
        var shown = s.shownCategories - k
        if (hiddenNow) {
            // A manual hide with no rule is undone just by leaving it out of hidden. A rule-forced
            // one needs the shown entry to stay visible.
            if (rule) shown = shown + k                                   // a rule still hides it → explicit unlock
        } else if (!rule) {
            // When a rule applies but the category shows, it was shown only through the shown
            // entry already dropped above, so the rule hides it again.
            hidden = hidden + k
        }
        return s.copy(hiddenCategories = hidden, shownCategories = shown)
    }

    /**
     * Migrate the legacy kind-agnostic lock set to namespaced keys: one key per [ParentalKind] for each
     * legacy category.
     */
    fun migrateLegacy(locked: Set<String>): Set<String> =
        locked.flatMapTo(mutableSetOf()) { category ->
            ParentalKind.entries.map { key(it, category) }
        }
}
