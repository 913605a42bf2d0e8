package com.quaberio.app.ui

/**
 * Remember which pane of the live-TV screen currently has (or last had) D-pad focus
 * and resolve the system Back key for the live content based on that pane:
 *
 *   .. channels    --> focus the categories pane
 *   .. categories  --> first Back shows a hint, a second Back within [WINDOW_MS]
 *                      goes to the main screen
 */
object LiveBackNav {

    /** Which pane of the live screen currently holds (or last held) D-pad focus. */
    enum class Zone { CATEGORIES, CHANNELS }

    /** How the live content answers a system Back press. */
    enum class Action { FOCUS_CATEGORIES, SHOW_HINT, GO_HOME }

    /** Window (ms) during which a second Back on the categories pane confirms leaving. */
    const val WINDOW_MS: Long = 2500L

    /** Hint text shown on the first Back press on the categories pane. */
    const val HINT = "Press back again to go to the main screen"

    @Volatile
    var zone: Zone = Zone.CHANNELS
    /**
     * Zero means no pending double-press. Otherwise it holds the time of the last hint, on the
     * same clock as onBack's now.
     */
    private var armedAt: Long = 0L

    /**
     * Moves focus into the categories pane; returns whether that succeeded.
     */
    @Volatile
    var focusCategories: (() -> Boolean)? = null

    /** Pure decision for a Back press given the zone it was pressed in. */
    fun decide(zone: Zone, armedAt: Long, now: Long): Action = when (zone) {
        Zone.CHANNELS -> Action.FOCUS_CATEGORIES
        // The window is inclusive, and a clock that went backwards never confirms. If armed at
        // 1000, a Back at 3500 goes home; one at 3501 or 900 shows the hint again.
        Zone.CATEGORIES -> if (armedAt > 0 && now - armedAt in 0..WINDOW_MS) Action.GO_HOME else Action.SHOW_HINT
    }

    /** Resolve a Back press: focus the categories pane, show the hint, or go to the home screen. */
    fun onBack(now: Long, hint: () -> Unit, goHome: () -> Unit) {
        when (decide(zone, armedAt, now)) {
            Action.FOCUS_CATEGORIES -> {
                // Either way the zone becomes CATEGORIES, so the next Back is judged on the
                // categories pane.
                armedAt = 0L
                if (focusCategories?.invoke() == true) {
                    zone = Zone.CATEGORIES
                } else {
                    // Focus could not be moved; arm the double-press and show the hint.
                    zone = Zone.CATEGORIES
                    armedAt = now
                    hint()
                }
            }
            Action.SHOW_HINT -> {
                armedAt = now
                hint()
            }
            Action.GO_HOME -> {
                armedAt = 0L
                zone = Zone.CHANNELS
                goHome()
            }
        }
    }

    /** Track the pane focus entered. Entering the channel list clears a pending double-press. */
    fun enter(pane: Zone) {
        // Entering the same pane again keeps a pending double-press; only moving into CHANNELS
        // clears it.
        if (zone == pane) return
        zone = pane
        if (pane == Zone.CHANNELS) armedAt = 0L
    }

    /** Live TV was left — back to the default zone. */
    fun leftLive() {
        zone = Zone.CHANNELS
        armedAt = 0L
    }

    /** For unit tests only. */
    @Suppress("unused")
    internal fun resetForTest() {
        zone = Zone.CHANNELS
        armedAt = 0L
        focusCategories = null
    }
}
