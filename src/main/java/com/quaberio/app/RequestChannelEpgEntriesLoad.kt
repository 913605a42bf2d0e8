/*
 * Fetches programme entries for one channel through the Xtream client, using the account's Xtream
 * settings.
 */
package com.quaberio.app

import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.Channel

internal suspend fun CatalogViewModel.requestChannelEpgEntriesLoad(
    settings: AppSettings,
    channel: Channel,
) = xtream.fetchChannelEpg(settings.xtream, channel)
