package com.quaberio.app.ui.update

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.quaberio.app.R

/**
 * Caches the decoded "fired" update artwork so each variant is decoded at most once
 * for the lifetime of the process and the same bitmap is reused afterwards.
 *
 * Portrait and wide variants are cached separately; the caller picks one via `port`.
 */
internal object FiredArt {
    @Volatile private var _portrait: ImageBitmap? = null
    @Volatile private var _wide: ImageBitmap? = null

    /**
     * The lock is held through the decode, so two first calls racing for the same variant decode
     * it once. The second call waits and gets the cached bitmap.
     */
    fun get(ctx: Context, port: Boolean): ImageBitmap = synchronized(this) {
        when {
            port && _portrait != null -> _portrait!!
            !port && _wide != null -> _wide!!
            else -> {
                val b: Bitmap = BitmapFactory.decodeResource(
                    ctx.resources,
                    if (port) R.drawable.update_fired_portrait else R.drawable.update_fired_wide,
                )
                val img = b.asImageBitmap()
                // Cached only under the lock, so every later call for this variant returns this
                // same instance.
                if (port) _portrait = img else _wide = img
                img
            }
        }
    }
}
