package com.quaberio.app.local

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Probes the SMB location first: a failing probe must not leave a dead
 * source or its stored password behind.
 */
internal suspend fun CoroutineScope.addSmbSource(
    ctx: Application,
    src: LocalSource,
    password: String,
    onResult: (String?) -> Unit,
    model: LocalMediaViewModel,
    loc: Smb.Loc,
) {
    var added = false
    try {
        // The probe receives no password, so the credential is stored before it runs.
        SecureStore.setPassword(ctx, src.id, password)
        val error = withContext(Dispatchers.IO) { smbSourceError(ctx, src, loc) }
        ensureActive() // propagate cancellation instead of passing it to onResult
        if (error != null) {
            onResult(error)
        } else {
            model.addSource(src)
            // Set only after addSource returns, so a throwing addSource still removes the
            // password.
            added = true
            onResult(null)
        }
    } finally {
        // Any failure before addSource must not leave the credential behind.
        if (!added) SecureStore.remove(ctx, src.id)
    }
}
