/*
 * Loads an account's cached channels in the view model's application, rebasing every stream URL.
 */
package com.quaberio.app

import com.quaberio.app.data.CatalogCache
import com.quaberio.app.data.Channel
import com.quaberio.app.data.rebasePanelStream

internal suspend fun CatalogViewModel.loadXtreamCached(accId: String): List<Channel>? =
    CatalogCache.load(getApplication(), accId)?.map { ch ->
        ch.copy(
            url = rebasePanelStream(ch.url)
        )
    }
