package com.quaberio.app.ui.player

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.LivePlaybackSpeedControl

/** Holds live playback strictly 1.0x by never nudging the rate to chase the live edge. */
@UnstableApi
internal object FixedLivePlaybackSpeed : LivePlaybackSpeedControl {
    override fun setLiveConfiguration(liveConfiguration: MediaItem.LiveConfiguration) = Unit
    override fun setTargetLiveOffsetOverrideUs(liveOffsetUs: Long) = Unit
    override fun notifyRebuffer() = Unit
    /**
     * Always 1f whatever the offset or buffer level, so drift and rebuffers never change the rate.
     */
    override fun getAdjustedPlaybackSpeed(liveOffsetUs: Long, bufferedDurationUs: Long) = 1f
    /**
     * TIME_UNSET reports that there is no target live offset.
     */
    override fun getTargetLiveOffsetUs() = C.TIME_UNSET
}
