package com.quaberio.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Snap a lazy list to its first item whenever [key] changes (after the first
 * composition), then call [onReset].
 */
@Composable
fun LazyListState.ResetToTopOnChange(key: Any?, onReset: () -> Unit = {}) {
    // Seeded with the initial key, so the first composition never scrolls.
    var last by remember { mutableStateOf<Any?>(key) }
    LaunchedEffect(key) {
        if (key == last) return@LaunchedEffect
        last = key
        // A failed scroll is swallowed, so onReset still runs.
        runCatching { scrollToItem(0) }
        onReset()
    }
}
