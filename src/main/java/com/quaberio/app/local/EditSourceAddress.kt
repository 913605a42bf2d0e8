package com.quaberio.app.local

import android.app.Application
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Validates a moved SMB source's address by connecting and checking the folder,
 * then swaps it into the list (keeping position) and rescans.
 */
internal suspend fun CoroutineScope.editSourceAddress(
    onResult: (String?) -> Unit,
    model: LocalMediaViewModel,
    id: String,
    ctx: Application,
    moved: LocalSource,
    loc: Smb.Loc,
) {
    val error = withContext(Dispatchers.IO) {
        try {
            // An empty path only checks that the share opens; use closes the handle either way.
            Smb.open(ctx, moved).use { h ->
                if (loc.path.isNotEmpty() && !h.share.folderExists(loc.path)) {
                    throw IOException("OBJECT_PATH_NOT_FOUND")
                }
            }
            null
        } catch (t: Throwable) {
            Log.w("LocalMedia", "edit SMB address failed (host ${loc.host}, share ${loc.share}): ${Smb.describe(t)}")
            Smb.errorMessage(t)
        }
    }
    ensureActive() // propagate cancellation instead of passing it to onResult
    if (error != null) {
        onResult(error)
        return
    }
    // map keeps the source's position; an unknown id leaves the list unchanged.
    val updated = model._ui.value.sources.map { if (it.id == id) moved else it }
    // Persisted before the UI state changes.
    model.repo.saveSources(updated)
    Smb.closeSource(id)
    model._ui.update { it.copy(sources = updated) }
    ArtHealth.reset()
    onResult(null)
    model.rescan()
}
