/*
 * One-off screen events: a toast, or a stream to open in an external player.
 */
package com.quaberio.app

sealed interface UiEvent {
    data class Toast(val message: String) : UiEvent
    data class LaunchExternal(
        val channelId: String,
        val url: String,
        val title: String,
        val pkg: String?,
        val label: String,
    ) : UiEvent
}
