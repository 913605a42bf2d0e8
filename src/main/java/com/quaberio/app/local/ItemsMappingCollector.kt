package com.quaberio.app.local

import kotlinx.coroutines.flow.FlowCollector

/** Forwards the items of each UI state to the downstream collector. */
internal class ItemsMappingCollector(
    private val collector: FlowCollector<List<LocalItem>>
) : FlowCollector<LocalUiState> {
    /**
     * Emits each state's items, even when they are unchanged from the previous state.
     */
    override suspend fun emit(value: LocalUiState) = collector.emit(value.items)
}
