/*
 * Builds and drives a Media3 ExoPlayer for IPTV channels and shows it in Compose.
 * rememberIptvPlayer creates a player whose buffering, HTTP, codec and bandwidth settings come
 * from the config and the current network. It rebuilds the player when any of those keys change,
 * when a registry epoch changes or when a resume-time generation is bumped, and it pushes
 * track-selection preferences into the live player. rememberChannelPlayback attaches a
 * StreamController and listeners that bind the chosen channel, react to lifecycle and network
 * changes and expose a PlaybackStatus. PlayerSurface hosts a PlayerView through AndroidView and
 * layers the info overlay, reconnecting badge and error panel on top, driven by that status. The
 * preview helpers keep a TextureView picture fresh through a main-thread poll and a wrapped
 * surface-texture listener, tracked in weak maps keyed by view and by player.
 */
package com.quaberio.app.ui.player

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.quaberio.app.R
import com.quaberio.app.data.Channel
import com.quaberio.app.data.ContentKind
import com.quaberio.app.data.DEFAULT_USER_AGENT
import com.quaberio.app.data.LEGACY_USER_AGENT
import com.quaberio.app.data.MobileDataQuality
import com.quaberio.app.data.ResizeMode
import com.quaberio.app.data.StreamFormat
import com.quaberio.app.data.SurroundMode
import com.quaberio.app.data.VideoQuality
import com.quaberio.app.data.VolumeBoost
import com.quaberio.app.data.resolved
import com.quaberio.app.ui.theme.DarkSurface
import com.quaberio.app.ui.theme.LocalIptvColors
import com.quaberio.app.ui.theme.minRed
import com.quaberio.app.util.PerfMode
import com.quaberio.app.util.isTelevision
import com.quaberio.app.util.rememberNetState
import kotlinx.coroutines.delay
import java.util.Locale
import java.util.WeakHashMap

const val CHANNEL_UNAVAILABLE = "Channel unavailable right now"
/**
 * Test tags set on the AndroidView in PlayerSurface, picked by the textureView flag, so tests can
 * tell which surface kind was inflated.
 */
const val PLAYER_SURFACE_TAG = "playerSurfaceView"
const val PLAYER_TEXTURE_TAG = "playerTextureView"

/** Counts preview redraw requests, for tests. */
var previewRedrawsForTest = 0

/**
 * Maps each watched PlayerView to its polling Runnable. The weak keys let a discarded view drop
 * out. The stored Runnable is also the identity each task checks to know it is still the current
 * watcher.
 */
private val previewWatchers = WeakHashMap<PlayerView, Runnable>()
/**
 * Per-player cache of the renderer's picture clock. A null value is stored on purpose and means
 * the lookup ran and found none, so containsKey rather than get decides whether to look up again.
 */
private val pictureClocks = WeakHashMap<Player, PreviewPictureClock?>()

/**
 * Returns a remembered ExoPlayer for this composition. A change to any remember key (buffer,
 * decoding, user agent, Wi-Fi quality, surround mode, cellular state, generation or registry
 * epoch) builds a new player. Settings that can change on a running player, such as tracks,
 * subtitles, language, offload and volume boost, are applied later in a LaunchedEffect, so they
 * never cost a rebuild.
 */
@Composable
fun rememberIptvPlayer(cfg: PlayerConfig, handleAudioFocus: Boolean = true): ExoPlayer {
    val context = LocalContext.current
    val net by rememberNetState()
    val cellular = net.cellular
    // On cellular with a capped mobile setting, the quality becomes AUTO plus a height and bitrate
    // cap. The base goes into the player build and the caps go into track selection below.
    val quality = effectiveQuality(cfg.videoQuality, cfg.mobileDataQuality, cellular)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Bumped on resume when the registry no longer holds this player live, forcing a rebuild.
    var generation by remember { mutableIntStateOf(0) }
    // Read during composition and used as a remember key, so a change to the registry epoch yields
    // a fresh player on the next recomposition.
    val epoch = PlayerRegistry.epoch.intValue
    val player = remember(
        cfg.bufferSeconds,
        cfg.hwDecoding,
        cfg.userAgent,
        cfg.videoQuality,
        cfg.surroundMode,
        cellular,
        generation,
        epoch,
    ) {
        buildPlayer(
            context.applicationContext,
            cfg.bufferSeconds,
            cfg.hwDecoding,
            cfg.userAgent,
            quality.base,
            cellular,
            cfg.surroundMode,
            handleAudioFocus,
        )
    }
    val focusHandoff = LocalMultiViewFocusHandoff.current
    // Without a multi-view handoff, the player manages focus itself according to handleAudioFocus.
    // With a handoff, this player either claims focus from it or gives it up. The effect re-runs
    // whenever the player or either input changes.
    LaunchedEffect(player, handleAudioFocus, focusHandoff) {
        if (focusHandoff == null) {
            player.setAudioAttributes(movieAudioAttributes(), handleAudioFocus)
        } else if (handleAudioFocus) {
            focusHandoff.claim(player)
        } else {
            focusHandoff.release(player)
        }
    }
    // Keyed on the player and the lifecycle, so the observer always checks the player currently in
    // use and is swapped when either changes.
    DisposableEffect(player, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START && !PlayerRegistry.isLive(player)) {
                generation++
            }
        }
        lifecycle.addObserver(observer)
        // Released through the registry, so a released player is no longer counted live.
        IptvPlayerLifecycleDisposable(lifecycle, observer, player)
    }
    // Ties this player to the handoff for the effect's lifetime, so a new player or a new handoff
    // disposes the old pairing first.
    DisposableEffect(player, focusHandoff) {
        FocusHandoffDisposable(focusHandoff, player)
    }
    // Pushes track preferences into the current player without rebuilding it. It re-runs when any
    // listed setting, the effective quality or the player itself changes.
    LaunchedEffect(
        player,
        cfg.activeSubtitle,
        cfg.preferredLanguage,
        cfg.audioOffload,
        cfg.surroundMode,
        cfg.volumeBoostPercent,
        quality,
    ) {
        // Applied before the offload decision, because a boosted volume rules out offload just
        // below.
        VolumeBoost.apply(cfg.volumeBoostPercent)
        // Offload only when no volume boost has to be applied in software.
        val offload = audioOffloadEnabled(cfg.audioOffload, cfg.surroundMode) &&
            VolumeBoost.clamp(cfg.volumeBoostPercent) == VolumeBoost.MIN_PERCENT
        // Starts from the player's current parameters, so settings not touched here are kept. The
        // video-quality limit is applied first, and the network cap then bounds size and bitrate
        // further.
        val builder = player.trackSelectionParameters.buildUpon()
            .applyVideoQuality(context, quality.base)
            .applyNetworkCap(quality)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !cfg.activeSubtitle)
            .setSelectUndeterminedTextLanguage(cfg.activeSubtitle)
            .setPreferredAudioMimeTypes(*preferredAudioMimes(cfg.surroundMode).toTypedArray())
            .setAudioOffloadPreferences(
                TrackSelectionParameters.AudioOffloadPreferences.Builder()
                    .setAudioOffloadMode(
                        if (offload) TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED
                        else TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED
                    )
                    .build()
            )
        // A blank preference counts as none, which clears the audio language preference instead of
        // asking for an empty language.
        val lang = cfg.preferredLanguage.takeUnless { it.isBlank() }
        builder.setPreferredAudioLanguage(lang)
        // The text language is the explicit preference if one is set, else the device locale's
        // language while subtitles are on, else none. For example, a blank preference with
        // subtitles on under an English locale asks for "en"; with subtitles off it asks for
        // nothing.
        builder.setPreferredTextLanguage(
            lang ?: if (cfg.activeSubtitle) Locale.getDefault().language else null
        )
        // Assigning the rebuilt parameters is what makes the player re-evaluate its track choice.
        player.trackSelectionParameters = builder.build()
    }
    return player
}

/**
 * Assembles one ExoPlayer from fixed settings: load control, renderers, an HTTP data source with a
 * live error policy, track selector, bandwidth meter and audio handling. It then registers the
 * player with PlayerRegistry. Cellular links get larger buffers, longer timeouts and an AUTO
 * bandwidth meter.
 */
private fun buildPlayer(
    context: Context,
    bufferSeconds: Int,
    hwDecoding: Boolean,
    userAgent: String,
    quality: VideoQuality,
    cellular: Boolean,
    surroundMode: SurroundMode,
    handleAudioFocus: Boolean,
): ExoPlayer {
    // The buffer setting is clamped to 5..120 seconds and converted to milliseconds. For example,
    // 3 becomes 5 000 and 200 becomes 120 000.
    val base = bufferSeconds.coerceIn(5, 120) * 1000
    // On cellular the maximum buffer is at least 40 s. For example, 10 s on cellular gives a max
    // of 40 000, while on Wi-Fi it stays 10 000.
    val max = if (cellular) maxOf(base, 40_000) else base
    // The minimum buffer is half the maximum, with a floor of 15 s on cellular and 2.5 s
    // otherwise. Worked cases: Wi-Fi 30 s gives max 30 000 and min 15 000; cellular 10 s gives max
    // 40 000 and min 20 000; Wi-Fi 5 s gives max 5 000 and min 2 500.
    val minBuffer = (max / 2).let { if (cellular) maxOf(it, 15_000) else maxOf(it, 2_500) }
    // This is how much media must be buffered before playback starts: 2.5 s on cellular, 1.5 s
    // otherwise.
    val playback = if (cellular) 2_500 else 1_500
    // This is how much must be buffered after a rebuffer: 6 s on cellular, otherwise 3 s but never
    // more than the minimum buffer (2 500 when the minimum is 2 500). DefaultLoadControl rejects a
    // minimum buffer smaller than either playback threshold, and these floors together with minOf
    // keep that true.
    val rebuffer = if (cellular) 6_000 else minOf(3_000, minBuffer)
    // Time thresholds win over byte-size limits, so the durations above hold even for high-bitrate
    // streams.
    val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(minBuffer, max, playback, rebuffer)
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()

    // The renderers factory receives the surround mode, so audio rendering follows that setting
    // from the moment the player is built.
    val renderersFactory = HardwareFirstRenderersFactory(context, surroundMode)
        // Prefer the platform codecs; extension decoders are used as a fallback.
        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
    // Asynchronous queueing is forced only in perf mode, and only from Android 10 (Q), which the
    // SDK check enforces.
    if (PerfMode.enabled) {
        // Perf mode: let MediaCodec queue buffers asynchronously.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            renderersFactory.forceEnableMediaCodecAsynchronousQueueing()
        }
    }
    // The selector returns every decoder the platform lists for the MIME type, with software ones
    // (hardwareAccelerated false) ahead of hardware ones. sortedBy is stable, so each group keeps
    // its platform order and hardware decoders remain available behind the software ones.
    if (!hwDecoding) {
        // Software decoders first when hardware decoding is off.
        renderersFactory.setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                .sortedBy { it.hardwareAccelerated }
        }
    }
    // Explicit per-profile UA wins; otherwise use the default.
    val effectiveUa = userAgent.takeIf { it.isNotBlank() && it != LEGACY_USER_AGENT }
        ?: DEFAULT_USER_AGENT
    // Cross-protocol redirects are allowed, so an http URL may redirect to https and back, and
    // POST is kept across 302s. On cellular the source waits 25 s to connect and 30 s to read,
    // instead of 15 s and 20 s.
    val dataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent(effectiveUa)
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(if (cellular) 25_000 else 15_000)
        .setReadTimeoutMs(if (cellular) 30_000 else 20_000)
        .setKeepPostFor302Redirects(true)
    // DefaultDataSource wraps the HTTP factory, so non-HTTP URIs can still be read. Load errors
    // are handed to LiveLoadErrorPolicy, which is built with the cellular flag.
    val mediaSourceFactory = DefaultMediaSourceFactory(
        DefaultDataSource.Factory(context, dataSourceFactory),
    ).setLoadErrorHandlingPolicy(LiveLoadErrorPolicy(cellular))
    // The bandwidth meter is built for AUTO on cellular regardless of the Wi-Fi choice, while the
    // track selector keeps the passed quality. Frame-rate switching starts off here and is turned
    // on per channel in rememberChannelPlayback.
    return ExoPlayer.Builder(context, renderersFactory)
        .setTrackSelector(buildTrackSelector(context, quality))
        .setBandwidthMeter(buildBandwidthMeter(context, if (cellular) VideoQuality.AUTO else quality))
        .setLoadControl(loadControl)
        .setMediaSourceFactory(mediaSourceFactory)
        // Pin live speed control so a short initial buffer doesn't speed live
        // playback up to chase the edge. A constant 1.0 keeps normal rate.
        .setLivePlaybackSpeedControl(FixedLivePlaybackSpeed)
        .setAudioAttributes(movieAudioAttributes(), handleAudioFocus)
        // Pause when headphones/BT disconnect instead of blasting out the speaker.
        .setHandleAudioBecomingNoisy(true)
        .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
        .build().also { exo ->
            exo.playWhenReady = true
            // The player starts as soon as media is ready, and with repeat off a stream that ends
            // stays ended.
            exo.repeatMode = Player.REPEAT_MODE_OFF
            // Registered right after build, so PlayerRegistry knows the player from its first use.
            // The ON_START liveness check in rememberIptvPlayer relies on this.
            PlayerRegistry.register(exo)
        }
}

/** The variant a profile's stream format asks for first; anything but TS maps to HLS. */
internal fun StreamFormat.toVariant(): StreamVariant =
    if (resolved() == StreamFormat.TS) StreamVariant.TS else StreamVariant.HLS

/** Order in which stream variants are tried, starting with [first]. */
fun variantOrder(first: StreamVariant): List<StreamVariant> = when (first) {
    // Every order lists all three variants exactly once. HLS and TS fall back to each other before
    // RAW, while RAW tries TS before HLS.
    StreamVariant.HLS -> listOf(StreamVariant.HLS, StreamVariant.TS, StreamVariant.RAW)
    StreamVariant.TS -> listOf(StreamVariant.TS, StreamVariant.HLS, StreamVariant.RAW)
    StreamVariant.RAW -> listOf(StreamVariant.RAW, StreamVariant.TS, StreamVariant.HLS)
}

/**
 * Swap the stream extension in a Xtream live URL (`/live/<creds>/<id>.m3u8|.ts`).
 * Other URLs are returned unchanged.
 */
fun Channel.variantUrl(v: StreamVariant): String {
    // The URL is returned unchanged when it is blank, the content is not live, or it has no /live/
    // segment, so VOD and plain links are never rewritten.
    if (url.isBlank() || kind != ContentKind.LIVE || !url.contains("/live/")) return url
    // Only a trailing .m3u8 or .ts is removed. For example, ".../live/u/p/42.m3u8" becomes
    // ".../live/u/p/42", while ".../42.mp4" keeps its suffix and the variant's extension, if any,
    // is appended after it.
    val base = url.replace(Regex("""\.(m3u8|ts)$"""), "")
    // A variant with no extension yields the bare stream path.
    return if (v.ext == null) base else "$base.${v.ext}"
}

/** A server "format/unavailable" error that flipping the container can fix. */
fun isFormatError(code: Int): Boolean = when (code) {
    // Eight codes count as format errors: bad content type, bad HTTP status, file not found, and
    // malformed or unsupported containers, manifests and decoding formats. Every other code, such
    // as a network timeout, returns false.
    PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
    PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
    PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> true
    else -> false
}

/**
 * Wires a player to the given channel and returns a PlaybackStatus that outlives player changes. A
 * StreamController, created per player and lifecycle owner, does the binding. This function feeds
 * the controller the config, lifecycle stops and starts, channel changes and network switches.
 */
@Composable
fun rememberChannelPlayback(player: ExoPlayer, channel: Channel?, cfg: PlayerConfig): PlaybackStatus {
    val context = LocalContext.current
    val live = channel?.kind == ContentKind.LIVE
    val television = context.isTelevision()
    // Frame-rate matching is enabled only for non-live content when the setting allows it. Live
    // content is also pinned back to normal speed in case an earlier item changed the rate.
    LaunchedEffect(player, channel?.kind, cfg.matchFrameRate) {
        player.applyFrameRateStrategy(
            channel != null && !live && context.matchFrameRateEnabled(cfg.matchFrameRate)
        )
        if (live && player.playbackParameters.speed != 1f) {
            player.setPlaybackSpeed(1f)
        }
    }
    // Whether a noisy-audio event pauses playback depends on the TV and live flags. The choice is
    // applied now and again on every media item transition.
    DisposableEffect(player, live, television) {
        player.setHandleAudioBecomingNoisy(handleAudioBecomingNoisy(television, live))
        val listener = object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                player.setHandleAudioBecomingNoisy(handleAudioBecomingNoisy(television, live))
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // Keyed on the same three values as the effect above, so both listeners are swapped together
    // when the player, the live flag or the TV flag changes.
    DisposableEffect(player, live, television) {
        // Resumes TV live playback that a noisy-audio pause stopped.
        val listener = ChannelPlaybackListener(television, live, player)
        player.addListener(listener)
        ChannelListenerDisposable(player, listener)
    }
    // Remembered without keys, so the same status object is kept across player rebuilds within
    // this composition.
    val status = remember { PlaybackStatus() }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The controller gets a lambda that reports whether the lifecycle is at least STARTED. It is
    // rebuilt, reusing the same status and scope, when the player or the lifecycle owner changes.
    val controller = remember(player, lifecycleOwner) {
        StreamController(player, status, scope) {
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
    }
    // Assigned on every recomposition, so the controller always holds the latest config, even for
    // changes that do not restart the bind effect below.
    controller.cfg = cfg
    // The controller is also a Player.Listener, and lifecycle ON_STOP and ON_START are forwarded
    // to it as background and foreground. ChannelPlaybackDisposable receives everything needed to
    // undo both registrations.
    DisposableEffect(player, lifecycleOwner) {
        player.addListener(controller)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> controller.onBackground()
                Lifecycle.Event.ON_START -> controller.onForeground()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ChannelPlaybackDisposable(lifecycleOwner, observer, player, controller)
    }
    // Rebinds only when the channel's id, URL or requested stream format changes. cfg is set again
    // first, so bind sees the config that triggered it.
    LaunchedEffect(player, channel?.id, channel?.url, cfg.streamFormat) {
        controller.cfg = cfg
        controller.bind(channel)
    }
    val net by rememberNetState()
    // Holds the network id seen last for this player, starting with the one current at first
    // composition.
    val lastNet = remember(player) { mutableStateOf(net.id) }
    // Reconnect when the device moves to a different network, or recovers one after an error.
    LaunchedEffect(player, net.id, net.connected) {
        // Only a connected, named network different from the last one counts. For example, a
        // switch from "a" to "b" calls onNetworkChanged. Going from an empty id to "a" only
        // records "a", and reconnects only if an error is showing.
        if (net.connected && net.id.isNotEmpty() && net.id != lastNet.value) {
            val hadNetwork = lastNet.value.isNotEmpty()
            lastNet.value = net.id
            if (hadNetwork || status.error != null) {
                controller.onNetworkChanged()
            }
        }
    }
    return status
}

/**
 * On cellular, DATA_SAVER caps at 480p and 1.5 Mbit/s, and any other non-HIGHEST choice caps at
 * 720p and 4 Mbit/s, both with an AUTO base. HIGHEST, or any non-cellular link, uses the Wi-Fi
 * quality unchanged.
 */
internal fun effectiveQuality(wifi: VideoQuality, mobile: MobileDataQuality, cellular: Boolean): EffectiveQuality =
    if (cellular && mobile != MobileDataQuality.HIGHEST) {
        if (mobile == MobileDataQuality.DATA_SAVER) {
            EffectiveQuality(VideoQuality.AUTO, 480, 1_500_000)
        } else {
            EffectiveQuality(VideoQuality.AUTO, 720, 4_000_000)
        }
    } else {
        EffectiveQuality(wifi)
    }

/**
 * Adds size and bitrate caps on top of whatever the quality selection already set on the builder.
 */
private fun TrackSelectionParameters.Builder.applyNetworkCap(q: EffectiveQuality): TrackSelectionParameters.Builder {
    // Width derived from the height cap at 16:9, with a little slack.
    if (q.maxHeight != Int.MAX_VALUE) {
        // Worked cases: 720 gives 720*16/9 = 1280, plus 16 = 1296; 480 gives 853 (integer
        // division), plus 16 = 869. The Int.MAX_VALUE guard above also keeps this multiplication
        // from overflowing.
        val maxWidth = (q.maxHeight * 16 / 9) + 16
        setMaxVideoSize(maxWidth, q.maxHeight)
    }
    // The bitrate cap is applied even when there is no height cap.
    setMaxVideoBitrate(q.maxBitrate)
    return this
}

/**
 * Maps each app resize mode one to one onto the matching AspectRatioFrameLayout constant.
 */
private fun ResizeMode.toMedia3(): Int = when (this) {
    ResizeMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    ResizeMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
    ResizeMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
}

/** Polls a TextureView preview every 100 ms and redraws it when its picture went stale. */
fun ensurePreviewRedrawWatch(playerView: PlayerView) {
    // Runs before the duplicate check, so every call still makes sure the listener bridge is in
    // place. bridgePreviewTexture itself does nothing when a bridge is already installed.
    bridgePreviewTexture(playerView)
    // At most one watcher runs per view.
    if (previewWatchers.containsKey(playerView)) return
    // Runs on the main looper, which is where the view invalidation below happens.
    val handler = Handler(Looper.getMainLooper())
    val task = object : Runnable {
        override fun run() {
            // A replaced or removed watcher stops here.
            if (previewWatchers[playerView] !== this) return
            // Read on every tick, because the surface view or the player may change while the
            // watcher runs.
            val texture = playerView.videoSurfaceView as? TextureView
            val clock = pictureClockOf(playerView.player)
            // The renderer's picture clock decides staleness when the player has one; otherwise
            // the global PreviewScroll state does.
            val stale = if (clock != null) clock.stale() else PreviewScroll.pictureStale()
            if (stale) {
                invalidatePreview(playerView, texture)
            }
            // Reposts itself every 100 ms for as long as it stays the registered task.
            handler.postDelayed(this, 100L)
        }
    }
    // Registered before the first post, so the identity check in run passes from the first tick.
    previewWatchers[playerView] = task
    handler.postDelayed(task, 100L)
}

/**
 * Removing the map entry is what ends the loop: the next run fails its identity check and does not
 * repost.
 */
fun stopPreviewRedrawWatch(playerView: PlayerView) {
    val task = previewWatchers.remove(playerView) ?: return
    Handler(Looper.getMainLooper()).removeCallbacks(task)
}

/**
 * Requests a redraw on the next animation frame for the texture, the anchor and, unless a preview
 * scroll is busy, every View ancestor up to the root. The counter lets tests see how often this
 * happens.
 */
fun invalidatePreview(anchor: View, texture: TextureView?) {
    previewRedrawsForTest++
    texture?.postInvalidateOnAnimation()
    // Skips a second request when the anchor is the texture itself.
    if (anchor !== texture) {
        anchor.postInvalidateOnAnimation()
    }
    // While PreviewScroll reports busy, only the texture and the anchor are invalidated.
    if (PreviewScroll.busy) return
    var parent: ViewParent? = anchor.parent
    while (parent is View) {
        parent.postInvalidateOnAnimation()
        parent = parent.parent
    }
}

/**
 * Looks up a player's clock once and serves the cached answer after that, null included. The lock
 * guards the shared WeakHashMap, which is not synchronized on its own.
 */
fun pictureClockOf(player: Player?): PreviewPictureClock? {
    if (player == null) return null
    synchronized(pictureClocks) {
        if (!pictureClocks.containsKey(player)) {
            val clock = lookupPictureClock(player)
            pictureClocks[player] = clock
            return clock
        }
        return pictureClocks[player]
    }
}

/**
 * Only an ExoPlayer can supply a clock: the first FlingPacedVideoRenderer among its renderers
 * provides it.
 */
private fun lookupPictureClock(player: Player): PreviewPictureClock? {
    val exo = player as? ExoPlayer ?: return null
    try {
        for (i in 0 until exo.rendererCount) {
            val renderer = exo.getRenderer(i)
            if (renderer is FlingPacedVideoRenderer) {
                return renderer.pictureClock
            }
        }
    } catch (e: RuntimeException) {
        // A failed renderer lookup counts as no clock.
    }
    return null
}

/**
 * Undoes bridgePreviewTexture by putting the wrapped listener back. A TextureView without a bridge
 * is left alone.
 */
fun restorePreviewTextureListener(playerView: PlayerView) {
    val texture = playerView.videoSurfaceView as? TextureView ?: return
    val bridge = texture.surfaceTextureListener as? PreviewTextureBridge ?: return
    texture.surfaceTextureListener = bridge.inner
}

/**
 * Acts only when the view has no player, clearing any listener still set on its TextureView.
 */
fun dropDanglingPreviewListener(playerView: PlayerView) {
    if (playerView.player != null) return
    val texture = playerView.videoSurfaceView as? TextureView ?: return
    if (texture.surfaceTextureListener != null) {
        texture.surfaceTextureListener = null
    }
}

/**
 * Wraps the TextureView's current listener in a PreviewTextureBridge that reads the player from
 * the view when needed. It is skipped when there is no TextureView, no player, or a bridge already
 * installed, so bridges never nest.
 */
fun bridgePreviewTexture(playerView: PlayerView) {
    val texture = playerView.videoSurfaceView as? TextureView ?: return
    if (playerView.player == null) return
    val current = texture.surfaceTextureListener
    if (current is PreviewTextureBridge) return
    texture.surfaceTextureListener = PreviewTextureBridge(current) { playerView.player }
}

/**
 * Shows an embedded, non-fullscreen tile for the given channel. It builds the player and channel
 * playback, then shows them in PlayerSurface without the info overlay.
 */
@Composable
fun VideoPlayer(
    channel: Channel?,
    cfg: PlayerConfig,
    modifier: Modifier = Modifier,
    showControls: Boolean = true,
    muted: Boolean = false,
    nowTitle: String? = null,
) {
    // Muted tiles don't hold audio focus.
    val player = rememberIptvPlayer(cfg, handleAudioFocus = !muted)
    val status = rememberChannelPlayback(player, channel, cfg)
    // Mute is toggled live (no player rebuild) by zeroing the renderer volume.
    LaunchedEffect(player, muted, cfg.volumeBoostPercent) {
        // Keyed on the boost as well, so a boost change re-applies the boost together with the
        // mute volume.
        VolumeBoost.apply(cfg.volumeBoostPercent)
        player.volume = if (muted) 0f else 1f
    }
    PlayerSurface(
        player = player,
        channel = channel,
        status = status,
        cfg = cfg,
        fullscreen = false,
        showControls = showControls,
        showInfoOverlay = false,
        nowTitle = nowTitle,
        modifier = modifier,
    )
}

/**
 * Draws a player, or a message in its place, for one channel. Player and status may be null; a
 * null status hides the reconnecting badge and turns Retry into a no-op.
 */
@OptIn(UnstableApi::class)
@Composable
fun PlayerSurface(
    player: Player?,
    channel: Channel?,
    status: PlaybackStatus?,
    cfg: PlayerConfig,
    modifier: Modifier = Modifier,
    showControls: Boolean = true,
    showInfoOverlay: Boolean = showControls,
    nowTitle: String? = null,
    fullscreen: Boolean = false,
    textureView: Boolean = false,
) {
    DarkSurface {
        val c = LocalIptvColors.current
        // Controller visibility is tracked locally so the info overlay can follow it.
        var controllerVisible by remember { mutableStateOf(false) }
        val context = LocalContext.current
        val isLive = channel?.kind == ContentKind.LIVE
        // Display-mode matching is requested only in fullscreen, for non-live content, with the
        // setting on.
        MatchDisplayModeEffect(
            player,
            fullscreen && !isLive && context.matchFrameRateEnabled(cfg.matchFrameRate),
        )

        // The black background keeps any area the video does not cover dark.
        Box(modifier.background(Color.Black), contentAlignment = Alignment.TopStart) {
            // textureView is fixed for a PlayerView instance; keying on it
            // recreates the native view when it changes.
            key(textureView) {
            // The factory runs once per key. Later changes to the player, controls and resize mode
            // go through update, which runs on every recomposition.
            AndroidView(
                factory = { ctx ->
                    // The texture layout gives the preview a TextureView surface.
                    val layout = if (textureView) R.layout.player_view_texture_view
                        else R.layout.player_view_surface_view
                    (LayoutInflater.from(ctx).inflate(layout, null) as PlayerView).apply {
                        // Initial value only; update re-applies useController on every pass.
                        this.useController = showControls
                        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                        // Writes into Compose state, so the overlay below reacts when the
                        // controller shows or hides.
                        setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { vis ->
                            controllerVisible = vis == View.VISIBLE
                        })
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .testTag(if (textureView) PLAYER_TEXTURE_TAG else PLAYER_SURFACE_TAG),
                update = { view ->
                    if (view.player !== player) {
                        // Unwrap the bridge planted for the previous player
                        // before attaching the new one.
                        restorePreviewTextureListener(view)
                        view.player = player
                        // With no player attached, drop the listener left on
                        // the TextureView.
                        if (view.player == null) {
                            dropDanglingPreviewListener(view)
                        }
                    }
                    view.useController = showControls
                    view.resizeMode = cfg.resizeMode.toMedia3()
                    view.keepScreenOnWhilePlaying(player)
                    // TextureView previews are watched so a stale picture gets redrawn.
                    if (textureView && view.player != null) {
                        // Each update also re-bridges the listener for the player currently
                        // attached, before the duplicate-watcher check.
                        ensurePreviewRedrawWatch(view)
                    } else if (textureView) {
                        // A texture view without a player stops polling.
                        stopPreviewRedrawWatch(view)
                    }
                },
                onRelease = { view ->
                    stopPreviewRedrawWatch(view)
                    restorePreviewTextureListener(view)
                    // A released view no longer keeps the screen on.
                    view.keepScreenOnWhilePlaying(null)
                    view.player = null
                    dropDanglingPreviewListener(view)
                },
            )
            }

            // Auto-hiding name + now/next overlay. Shows on channel change, re-shows
            // when the player controller appears, and fades after overlaySeconds.
            val overlayTimer = remember { mutableStateOf(false) }
            // Keyed on the id only, so changes to other channel fields do not restart the overlay
            // timer.
            val channelId = channel?.id
            // Shows the overlay for overlaySeconds after the channel or settings change. When the
            // overlay is off, there is no channel, or the time is 0, the flag is cleared at once.
            // A new key cancels the pending delay and starts over.
            LaunchedEffect(channelId, showInfoOverlay, cfg.overlaySeconds) {
                if (showInfoOverlay && channel != null && cfg.overlaySeconds > 0) {
                    overlayTimer.value = true
                    delay(cfg.overlaySeconds * 1000L)
                }
                overlayTimer.value = false
            }
            // The overlay is visible while the timer runs or while the controller is on screen; an
            // overlaySeconds of 0 disables both cases.
            val showOverlay = showInfoOverlay && channel != null &&
                (overlayTimer.value || (controllerVisible && cfg.overlaySeconds > 0))
            AnimatedVisibility(
                visible = showOverlay,
                modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                NowPlayingOverlay(cfg, c, nowTitle, channel)
            }

            // A non-null error hides the reconnecting badge and drives the message panel below.
            val error = status?.error
            // Reconnecting badge: only while an auto-retry is in flight and no
            // error has been set.
            if (status?.reconnecting == true && error == null) {
                // Declared after the video and overlay, so it draws above them in the Box.
                Row(
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(16.dp)
                        .background(c.bg.copy(alpha = 0.75f), RoundedCornerShape(16.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp,
                        color = minRed(Color(0xFFE0313A)),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Reconnecting\u2026", color = c.text, fontSize = 12.sp)
                }
            }

            // No selected channel, a blank URL or a player error: show a message
            // above the surface instead of a black box.
            if (channel == null || channel.url.isBlank() || error != null) {
                // Nearly opaque, so the panel hides the video surface beneath it.
                Column(
                    Modifier.fillMaxSize().background(c.bgElevated.copy(alpha = 0.94f))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Order matters: a missing channel is checked first, so the later branches can
                    // read channel.name without a null check, and a blank URL takes precedence
                    // over an error.
                    when {
                        channel == null ->
                            Text("Select a channel", color = c.text)
                        channel.url.isBlank() -> {
                            Text(
                                channel.name,
                                color = c.text,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                "No stream for this channel.",
                                color = c.textMuted,
                                fontSize = 13.sp,
                            )
                        }
                        error != null -> {
                            Text(
                                channel.name,
                                color = c.text,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                error,
                                color = c.textMuted,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                            )
                            Spacer(Modifier.height(10.dp))
                            // Explicit focusable Retry pill, so a TV user can recover
                            // without relying on the hidden controller.
                            var retryFocused by remember { mutableStateOf(false) }
                            // Clicking asks the status to retry. Focus changes swap the fill and
                            // border to the accent colors, so D-pad focus is visible.
                            Text(
                                "Retry",
                                color = if (retryFocused) c.accentContrast else c.text,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                modifier = Modifier
                                    .onFocusChanged { retryFocused = it.isFocused }
                                    .background(
                                        if (retryFocused) c.accent else Color.White.copy(alpha = 0.10f),
                                        RoundedCornerShape(20.dp),
                                    )
                                    .border(
                                        1.dp,
                                        if (retryFocused) c.accent else Color.White.copy(alpha = 0.28f),
                                        RoundedCornerShape(20.dp),
                                    )
                                    .clickable { status?.retry() }
                                    .padding(horizontal = 22.dp, vertical = 7.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Restores the saved media volume while [enabled] and reports the current one back on dispose. */
@Composable
fun RememberMediaVolume(enabled: Boolean, saved: Int, onSave: (Int) -> Unit) {
    val context = LocalContext.current
    // Holds the latest onSave, so the dispose step reports through the current callback even
    // though the effect restarts only when enabled changes.
    val save = rememberUpdatedState(onSave)
    DisposableEffect(enabled) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // A negative saved value means there is nothing to restore; a missing AudioManager also
        // skips the restore.
        if (enabled && am != null && saved >= 0) {
            // Any failure of the volume call is swallowed. The value is clamped to the stream's
            // range, so saved 30 with a maximum of 15 sets 15, and the flag 0 shows no system
            // volume UI.
            runCatching {
                val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                am.setStreamVolume(AudioManager.STREAM_MUSIC, saved.coerceIn(0, max), 0)
            }
        }
        // The returned result receives the enabled flag, the manager, this effect scope and the
        // latest-callback holder for its dispose step.
        MediaVolumeRestore(enabled, am, this, save)
    }
}
