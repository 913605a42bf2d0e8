/*
 * Calls clearAllFailures first, then rescans on Dispatchers.Main when offline is non-empty,
 * otherwise probes every current UI item.
 */
package com.quaberio.app.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LocalMediaViewModel.clearAndReprobe() {
    clearAllFailures()
    if (_ui.value.offline.isNotEmpty()) {
        withContext(Dispatchers.Main) { rescanOnMain() }
    } else {
        startProbeAll(_ui.value.items)
    }
}
