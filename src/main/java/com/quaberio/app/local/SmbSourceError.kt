package com.quaberio.app.local

import android.app.Application
import android.util.Log
import java.io.IOException

/** Opens the share and checks the folder; returns null on success, otherwise an error message. */
internal fun smbSourceError(ctx: Application, src: LocalSource, loc: Smb.Loc): String? = try {
    // An empty path skips the folder check; use closes the handle on success and failure.
    Smb.open(ctx, src).use { h -> if (loc.path.isNotEmpty() && !h.share.folderExists(loc.path))
        throw IOException("OBJECT_PATH_NOT_FOUND") }
    null
} catch (t: Throwable) {
    Log.w("LocalMedia", "add SMB source failed (host ${loc.host}, share ${loc.share}): ${Smb.describe(t)}")
    Smb.errorMessage(t)
}
