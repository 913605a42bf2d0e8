package com.quaberio.app.data

data class XtreamConfig(
    val serverUrl: String = DEFAULT_XTREAM_SERVER,
    val username: String = "",
    val password: String = ""
) {
    /**
     * Username must be non-blank, but any non-empty password counts, even spaces.
     */
    val isConfigured: Boolean
        get() = username.isNotBlank() && password.isNotEmpty()

    // Replaces serverUrl with the current panel from RemotePanel.
    fun normalized() = copy(serverUrl = RemotePanel.current)
}
