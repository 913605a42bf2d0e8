package com.quaberio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import com.quaberio.app.util.uniqueKeys

/**
 * LazyColumn items whose keys stay unique even when [id] repeats for two elements, so a duplicate
 * from the provider cannot crash the list.
 */
fun <T> LazyListScope.uniqueItems(list: List<T>, id: (T) -> Any, content: @Composable LazyItemScope.(T) -> Unit) {
    val keys = uniqueKeys(list, id)
    items(list.size, key = { keys[it] }) { i -> content(list[i]) }
}
