/*
 * Exposes the StateFlow UsernameNames.current to composables as state, so callers recompose with
 * each new map.
 */
package com.quaberio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.quaberio.app.data.UsernameMap
import com.quaberio.app.data.UsernameNames

@Composable
fun currentUsernameNames(): UsernameMap {
    val map by UsernameNames.current.collectAsState()
    return map
}
