/*
 * Holds one saved panel login and builds its XtreamConfig.
 */
package com.quaberio.app.data

/**
 * A saved panel login.
 */
data class SavedAccount(
    val id: String,
    val displayName: String,
    val serverUrl: String = DEFAULT_XTREAM_SERVER,
    val username: String,
    val password: String,
) {
    /**
     * Pairs RemotePanel.current with this login's username and password, then applies forPanel.
     */
    fun toConfig(): XtreamConfig = XtreamConfig(RemotePanel.current, username, password).forPanel()
}
