/*
 * Loads an account's cached channels, passing each stream URL through rebasePanelStream.
 */
package com.quaberio.app

import android.app.Application

import com.quaberio.app.data.CatalogCache
import com.quaberio.app.data.Channel
import com.quaberio.app.data.rebasePanelStream

/**
 * A null from CatalogCache.load passes through unchanged.
 */
internal fun cachedChannels(ctx: Application, accId: String): List<Channel>? =
    CatalogCache.load(ctx, accId)?.map { ch ->
        ch.copy(
            url = rebasePanelStream(ch.url)
        )
    }
