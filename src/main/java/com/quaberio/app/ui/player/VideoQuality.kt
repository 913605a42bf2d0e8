/*
 * Configures Media3 playback for a quality setting and matches the display refresh rate to the
 * selected video's frame rate. buildTrackSelector and buildBandwidthMeter derive player components
 * from a VideoQuality, and applyVideoQuality can be reused on any parameters builder.
 * MatchDisplayModeEffect follows the player's track changes: it reads the selected video format,
 * asks pickDisplayModeId for a same-resolution mode whose refresh rate is a whole multiple of the
 * frame rate, and sets that mode as the window's preferred mode. When disposed, it restores the
 * original mode only if it requested a change.
 */
package com.quaberio.app.ui.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.Display
import android.view.View
import android.view.Window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import com.quaberio.app.data.VideoQuality
import com.quaberio.app.util.isTelevision

import kotlin.math.abs
import kotlin.math.roundToInt

// Initial bandwidth estimate (bits per second) used for the highest quality setting.
private const val HIGH_INITIAL_BITRATE = 50_000_000L

/** Match the display refresh rate to the stream's frame rate when enabled. */
@Composable
fun MatchDisplayModeEffect(player: Player?, enabled: Boolean) {
    val view = LocalView.current
    // Keyed on the view, so the ContextWrapper walk reruns only when the view changes. A null
    // result, when no Activity hosts the view, disables the effect.
    val activity = remember(view) { view.context.findActivity() }

    DisposableEffect(player, enabled, activity) {
        val currentPlayer = player
        if (currentPlayer == null || !enabled || activity == null) {
            onDispose {}
        } else {
            val window = activity.window
            // Captured once when the effect starts, before any request is made, so disposal can
            // put back the mode the window had before matching.
            val originalModeId = window.attributes.preferredDisplayModeId
            // Either apply call can set this flag. Disposal rewrites the window attributes only
            // when this effect actually changed the preference.
            var didRequestMode = false

            val listener = object : Player.Listener {
                override fun onTracksChanged(tracks: Tracks) {
                    applyMatchedDisplayMode(
                        view = view,
                        activity = activity,
                        window = window,
                        videoFormat = tracks.selectedVideoFormat(),
                        onModeRequested = { didRequestMode = true }
                    )
                }
            }

            currentPlayer.addListener(listener)
            // Applied once right away because onTracksChanged fires only on later changes. Without
            // this, a player that already has tracks would keep the old mode.
            applyMatchedDisplayMode(
                view = view,
                activity = activity,
                window = window,
                videoFormat = currentPlayer.currentTracks.selectedVideoFormat(),
                onModeRequested = { didRequestMode = true }
            )

            onDispose {
                currentPlayer.removeListener(listener)
                if (didRequestMode) {
                    // Any failure while restoring the attributes is swallowed, so disposal never
                    // throws.
                    runCatching {
                        window.attributes = window.attributes.apply {
                            preferredDisplayModeId = originalModeId
                        }
                    }
                }
            }
        }
    }
}

/** Apply the given quality setting to track-selection parameters. */
fun TrackSelectionParameters.Builder.applyVideoQuality(
    context: Context,
    quality: VideoQuality
): TrackSelectionParameters.Builder {
    // Clears any earlier maximum video size first, so switching qualities does not carry an old
    // cap forward. Each branch then sets its own viewport rule.
    clearVideoSizeConstraints()
    when (quality) {
        VideoQuality.HIGHEST -> {
            // Force the highest supported bitrate with no viewport cap.
            setForceHighestSupportedBitrate(true)
            clearViewportSizeConstraints()
        }
        VideoQuality.AUTO -> {
            // Let the player adapt, limited to the physical display size.
            setForceHighestSupportedBitrate(false)
            // The true flag lets the viewport orientation change, so the display's width and
            // height may be matched either way round.
            setViewportSizeToPhysicalDisplaySize(context, true)
        }
    }
    return this
}

/** Build a fresh DefaultTrackSelector configured for the given quality. */
fun buildTrackSelector(context: Context, quality: VideoQuality): DefaultTrackSelector {
    val selector = DefaultTrackSelector(context)
    selector.setParameters(
        selector.parameters
            .buildUpon()
            .applyVideoQuality(context, quality)
            .build()
    )
    return selector
}

/**
 * Build a bandwidth meter. For the highest quality setting it starts from a
 * high initial bitrate estimate.
 */
fun buildBandwidthMeter(context: Context, quality: VideoQuality): DefaultBandwidthMeter {
    val builder = DefaultBandwidthMeter.Builder(context)
    // Only HIGHEST overrides the estimate. AUTO keeps the meter's default, while HIGHEST starts
    // adaptive selection from 50 Mbps.
    if (quality == VideoQuality.HIGHEST) {
        builder.setInitialBitrateEstimate(HIGH_INITIAL_BITRATE)
    }
    return builder.build()
}

/** Frame-rate matching follows the setting when given; otherwise it is on
 *  only for TV devices. */
fun Context.matchFrameRateEnabled(setting: Boolean?): Boolean = setting ?: isTelevision()

/** Allow the video renderer to switch display mode when frame rate changes. */
fun ExoPlayer.applyFrameRateStrategy(enabled: Boolean) {
    // Any exception from the player call is swallowed. ONLY_IF_SEAMLESS lets the renderer change
    // the frame rate only when output is not interrupted.
    runCatching {
        setVideoChangeFrameRateStrategy(
            if (enabled) {
                C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
            } else {
                C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
            }
        )
    }
}

private fun Context.findActivity(): Activity? {
    var current: Context? = this
    // Follows the baseContext chain and returns the first Activity found. A context that is not a
    // wrapper ends the loop with null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

internal fun Tracks.selectedVideoFormat(): Format? {
    // Returns the format of the first selected track in the first selected video group. It returns
    // null when no video track is selected, which makes applyMatchedDisplayMode do nothing.
    for (group in groups) {
        if (group.type == C.TRACK_TYPE_VIDEO && group.isSelected) {
            for (index in 0 until group.length) {
                if (group.isTrackSelected(index)) {
                    return group.getTrackFormat(index)
                }
            }
        }
    }
    return null
}

fun pickDisplayModeId(
    current: Display.Mode,
    modes: Array<Display.Mode>,
    fps: Float
): Int? {
    // Frame rates below 10 or above 121 fps are rejected, so no mode change is requested for them.
    if (fps < 10f || fps > 121f) return null

    // Only modes at the current physical resolution are considered, so matching never changes
    // resolution.
    val sameResolution = modes.filter {
        it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight
    }
    val matchingRefreshRates = sameResolution.filter { mode ->
        matchesRefreshRate(fps, mode.refreshRate)
    }
    if (matchingRefreshRates.isEmpty()) return null

    // Prefer the highest matching rate up to about 60 Hz, otherwise the lowest matching rate.
    val target = matchingRefreshRates
        .filter { it.refreshRate <= 60.5f }
        .maxByOrNull { it.refreshRate }
        ?: matchingRefreshRates.minByOrNull { it.refreshRate }
        ?: return null

    // Keeps the current mode id when it already has the target rate, so the caller sees no change.
    // Example: for 24 fps with 48, 60 and 120 Hz modes, 48 and 120 match (60/24 is 2.5), and 48 Hz
    // is chosen.
    return if (
        matchesRefreshRate(fps, current.refreshRate) &&
        current.refreshRate == target.refreshRate
    ) {
        current.modeId
    } else {
        target.modeId
    }
}

// True when the refresh rate is a whole multiple of the frame rate, within 0.05%.
private fun matchesRefreshRate(fps: Float, refreshRate: Float): Boolean {
    // Example: 120/23.976 is about 5.005, which rounds to 5 and deviates by 0.1%, so it does not
    // match. 119.88/23.976 is exactly 5, so it matches. The check multiple >= 1 rejects refresh
    // rates below about half the frame rate.
    val ratio = refreshRate / fps
    val multiple = ratio.roundToInt()
    return multiple >= 1 && abs(ratio - multiple) / multiple < 0.0005f
}

private fun applyMatchedDisplayMode(
    view: View,
    activity: Activity,
    window: Window,
    videoFormat: Format?,
    onModeRequested: () -> Unit
) {
    runCatching {
        // Because runCatching is inline, each return here exits applyMatchedDisplayMode itself. An
        // unset rate (NO_VALUE) or a non-positive rate stops matching.
        val fps = videoFormat?.frameRate ?: Format.NO_VALUE.toFloat()
        if (fps == Format.NO_VALUE.toFloat() || fps <= 0f) return

        // Falls back to the default display when the view is not attached to one.
        val display = view.display
            ?: @Suppress("DEPRECATION") activity.windowManager.defaultDisplay
            ?: return
        val modeId = pickDisplayModeId(display.mode, display.supportedModes, fps)
            ?: return

        val attributes = window.attributes
        // Skips the write when the display is already in that mode or the window already prefers
        // it, so onModeRequested fires only for a new request. Reassigning window.attributes is
        // what applies the change.
        if (modeId != display.mode.modeId && attributes.preferredDisplayModeId != modeId) {
            attributes.preferredDisplayModeId = modeId
            window.attributes = attributes
            onModeRequested()
        }
    }
}
