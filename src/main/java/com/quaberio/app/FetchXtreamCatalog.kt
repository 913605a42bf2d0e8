/*
 * Fetches the Xtream catalog using a normalized copy of the config.
 */
package com.quaberio.app

import com.quaberio.app.data.XtreamConfig

internal suspend fun CatalogViewModel.fetchXtreamCatalog(cfg: XtreamConfig) =
    xtream.fetchCatalog(cfg.normalized())
