package com.quaberio.app.ui.theme

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Process-wide cache of decoded backdrop bitmaps, one per [BackdropArt] res.
 * Each is decoded once at ARGB_8888 and then reused.
 */
object BackdropCache {
    /**
     * Keyed by drawable res, so ARMY and ARMY_HOME share one decoded bitmap.
     */
    private val bmps = HashMap<Int, ImageBitmap>()
    /**
     * The lock makes concurrent callers decode a given res only once.
     */
    fun get(ctx: Context, art: BackdropArt = BackdropArt.ARMY): ImageBitmap = synchronized(this) {
        bmps.getOrPut(art.res) {
            // Decode at ARGB_8888.
            val opts = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            BitmapFactory.decodeResource(ctx.resources, art.res, opts).asImageBitmap()
        }
    }
}
