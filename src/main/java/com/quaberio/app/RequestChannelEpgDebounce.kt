/*
 * After the debounce delay, fetches programme entries for one signed-in live channel on the IO
 * dispatcher, flagging it as loading until the entries and fetch time are stored.
 */
package com.quaberio.app

import com.quaberio.app.data.ContentKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun CatalogViewModel.requestChannelEpgDebounce(
    debounceMs: Long,
    channelId: String,
) {
    delay(debounceMs)
    // The state is read after the delay, so a sign-out or channel removal during the wait stops
    // the load.
    val st = _ui.value
    val ch = st.library.firstOrNull { it.id == channelId } ?: return
    if (!st.settings.isSignedIn || ch.kind != ContentKind.LIVE) return
    _ui.update { it.copy(channelEpgLoading = it.channelEpgLoading + channelId) }
    val entries = withContext(Dispatchers.IO) {
        requestChannelEpgEntriesLoad(st.settings, ch)
    }
    epgFetchedAt[channelId] = System.currentTimeMillis()
    _ui.update {
        it.copy(
            channelEpg = it.channelEpg + (channelId to entries),
            channelEpgLoading = it.channelEpgLoading - channelId,
        )
    }
}
