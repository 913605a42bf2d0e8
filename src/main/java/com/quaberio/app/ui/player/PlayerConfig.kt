/*
 * Holds an immutable snapshot of the player's settings, built from AppSettings by from() or from
 * the defaults when constructed directly. On the way, the stream format passes through resolved()
 * and the volume boost through VolumeBoost.clamp; every other value is copied as is.
 */
package com.quaberio.app.ui.player

import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.DEFAULT_USER_AGENT
import com.quaberio.app.data.MobileDataQuality
import com.quaberio.app.data.ResizeMode
import com.quaberio.app.data.StreamFormat
import com.quaberio.app.data.SurroundMode
import com.quaberio.app.data.VideoQuality
import com.quaberio.app.data.VolumeBoost
import com.quaberio.app.data.resolved

/**
 * Snapshot of the player settings, built from [AppSettings].
 */
data class PlayerConfig(
    val bufferSeconds: Int = 15,
    val hwDecoding: Boolean = true,
    val userAgent: String = DEFAULT_USER_AGENT,
    val surroundMode: SurroundMode = SurroundMode.AUTO,
    val audioOffload: Boolean = false,
    val useTextureView: Boolean = false,
    val videoQuality: VideoQuality = VideoQuality.HIGHEST,
    val mobileDataQuality: MobileDataQuality = MobileDataQuality.AUTO,
    val matchFrameRate: Boolean? = null,
    val activeSubtitle: Boolean = false,
    val preferredLanguage: String = "",
    val resizeMode: ResizeMode = ResizeMode.FIT,
    val streamFormat: StreamFormat = StreamFormat.HLS,
    val autoReconnect: Boolean = true,
    val retries: Int = 8,
    val overlaySeconds: Int = 5,
    val use24h: Boolean = false,
    val volumeBoostPercent: Int = 100,
) {
    companion object {
        /**
         * Arguments are positional, so their order must follow the constructor's parameter list
         * exactly. Neighbours of the same type, such as reconnectRetries and overlaySeconds (both
         * Int), would still compile if swapped and would silently fill the wrong fields. For
         * example, reconnectRetries reaches retries only because both are fifteenth.
         */
        fun from(s: AppSettings) = PlayerConfig(
            s.bufferSeconds, s.hwDecoding, s.userAgent, s.surroundMode, s.audioOffload,
            s.useTextureView, s.videoQuality, s.mobileDataQuality, s.matchFrameRate,
            s.activeSubtitle, s.preferredLanguage, s.resizeMode, s.streamFormat.resolved(),
            s.autoReconnect, s.reconnectRetries, s.overlaySeconds, s.use24h,
            VolumeBoost.clamp(s.volumeBoostPercent),
        )
    }
}
