package com.quaberio.app.ui.player

/** Available audio + text tracks from the current player. */
data class TrackInfo(
    val audio: List<TrackOption> = emptyList(),
    val text: List<TrackOption> = emptyList(),
) {
    /**
     * False when there are no text tracks or none is selected.
     */
    val textOn: Boolean get() = text.any { it.selected }
}
