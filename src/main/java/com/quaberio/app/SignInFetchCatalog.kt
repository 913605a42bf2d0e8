/*
 * Fetches the Xtream catalog for the given configuration after normalizing it.
 */
package com.quaberio.app

import com.quaberio.app.data.XtreamConfig

private suspend fun CatalogViewModel.signInFetchCatalog(
    cfg: XtreamConfig,
) = xtream.fetchCatalog(cfg.normalized())
