/*
 * Turns the UI-state flow into a flow of item lists by wrapping each downstream collector in
 * ItemsMappingCollector.
 */
package com.quaberio.app.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ItemsFlow(
    private val source: Flow<LocalUiState>
) : Flow<List<LocalItem>> {
    override suspend fun collect(collector: FlowCollector<List<LocalItem>>) {
        // Each collect call subscribes to source again.
        source.collect(ItemsMappingCollector(collector))
    }
}
