package com.quaberio.app.ui.player

/**
 * Hands audio focus between multi-view panes so that only the current owner
 * handles it. [setHandleAudioFocus] turns focus handling on or off for a pane.
 */
class MultiViewFocusHandoff<T : Any>(
    private val setHandleAudioFocus: (T, Boolean) -> Unit,
) {
    private var owner: T? = null

    /** Grant [pane] movie audio focus and revoke the previous owner first. */
    fun claim(pane: T) {
        // Identity check: re-claiming the current owner does not switch its focus handling off
        // first.
        owner?.takeIf { it !== pane }?.let { setHandleAudioFocus(it, false) }
        owner = pane
        setHandleAudioFocus(pane, true)
    }

    /** Revoke [pane]'s audio focus and clear ownership if it held it. */
    fun release(pane: T) {
        if (owner === pane) owner = null
        // Always revokes, even for a pane that was not the owner.
        setHandleAudioFocus(pane, false)
    }
}
