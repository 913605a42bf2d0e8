/*
 * Mirrors each emitted item list into CloudSync.localFiles as a uri-to-size map.
 */
package com.quaberio.app.local

import com.quaberio.app.data.CloudSync
import kotlinx.coroutines.flow.FlowCollector

internal object LocalFilesSyncCollector : FlowCollector<List<LocalItem>> {
    override suspend fun emit(value: List<LocalItem>) {
        // Replaces the whole map; for duplicate uris, the last item's size wins.
        CloudSync.localFiles = value.associate { it.uri to it.size }
    }
}
