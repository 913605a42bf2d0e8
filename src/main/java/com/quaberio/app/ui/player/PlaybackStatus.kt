package com.quaberio.app.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Stream-health UI state: error message, readiness, reconnect indicator and
 * attempt count, plus the action invoked by [retry].
 */
class PlaybackStatus {
    internal var resumeId: String? = null
    internal var resumeMs: Long = 0L
    /**
     * Compose state, so readers recompose on change; resumeId and resumeMs are plain fields and do
     * not trigger recomposition.
     */
    var error by mutableStateOf<String?>(null)
    var ready by mutableStateOf(false)
    var reconnecting by mutableStateOf(false)
    var reconnectAttempt by mutableIntStateOf(0)
    /**
     * No-op by default, so retry() does nothing until an action is assigned.
     */
    internal var retryAction: () -> Unit = {}
    fun retry() = retryAction()
}
