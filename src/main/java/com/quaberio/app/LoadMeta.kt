/*
 * Reads the cached catalog metadata for one account from CatalogCache.
 */
package com.quaberio.app

import android.app.Application

import com.quaberio.app.data.CatalogCache

internal fun loadMeta(ctx: Application, accId: String) =
    CatalogCache.meta(ctx, accId)
