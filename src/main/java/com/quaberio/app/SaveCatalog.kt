/*
 * Stores a fetched Xtream catalog result in CatalogCache under the account id.
 */
package com.quaberio.app

import com.quaberio.app.data.CatalogCache
import com.quaberio.app.data.XtreamCatalogResult

internal suspend fun CatalogViewModel.saveCatalog(accId: String, result: XtreamCatalogResult) {
    CatalogCache.save(getApplication(), accId, result)
}
