/*
 * Tracks a details lookup: still loading, or done with info or null.
 */
package com.quaberio.app.ui.local

import com.quaberio.app.local.TmdbInfo

internal sealed interface InfoLoad {
    data object Loading : InfoLoad
    data class Done(val info: TmdbInfo?) : InfoLoad
}
