/*
 * Stores a fetched catalog result in the catalog cache under the saved account's id, using the
 * application context.
 */
package com.quaberio.app

import com.quaberio.app.data.CatalogCache
import com.quaberio.app.data.SavedAccount
import com.quaberio.app.data.XtreamCatalogResult

private suspend fun CatalogViewModel.signInCacheSave(
    account: SavedAccount,
    result: XtreamCatalogResult,
) {
    CatalogCache.save(getApplication(), account.id, result)
}
