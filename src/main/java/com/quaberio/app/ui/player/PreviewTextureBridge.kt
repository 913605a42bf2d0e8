package com.quaberio.app.ui.player

import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.TextureView
import androidx.media3.common.Player

/**
 * Forwards every callback to [inner] and stamps each present on the
 * player's own picture clock, or on the [PreviewScroll] clock when
 * the player has none.
 */
internal class PreviewTextureBridge(
    internal val inner: TextureView.SurfaceTextureListener?,
    private val player: () -> Player?,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) =
        inner?.onSurfaceTextureAvailable(st, w, h) ?: Unit

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) =
        inner?.onSurfaceTextureSizeChanged(st, w, h) ?: Unit

    // Without an inner listener the texture is released.
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture) =
        inner?.onSurfaceTextureDestroyed(st) ?: true

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
        // The inner listener is called before the present is stamped.
        inner?.onSurfaceTextureUpdated(st)
        // The player is read on every update, so a swapped player stamps its own clock.
        val bound = pictureClockOf(player())
        // elapsedRealtime is in ms, times 1000 for the clock's µs.
        if (bound != null) bound.notePresented(SystemClock.elapsedRealtime() * 1000)
        else PreviewScroll.notePicturePresented()
    }
}
