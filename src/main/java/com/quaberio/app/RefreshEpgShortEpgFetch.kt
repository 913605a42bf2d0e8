/*
 * Fetches the short programme guide for the given live channels using the stored Xtream settings.
 */
package com.quaberio.app

import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.Channel

internal suspend fun CatalogViewModel.refreshEpgShortEpgFetch(
    settings: AppSettings,
    live: List<Channel>,
) = xtream.fetchShortEpg(settings.xtream, live)
