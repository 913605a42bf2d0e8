package com.quaberio.app.ui.player

import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.quaberio.app.data.Channel
import com.quaberio.app.data.ContentKind
import com.quaberio.app.data.StreamFormat
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StreamController(
    private val player: ExoPlayer,
    private val status: PlaybackStatus,
    private val scope: CoroutineScope,
    private val inForeground: () -> Boolean = { true },
) : Player.Listener {

    var cfg: PlayerConfig = PlayerConfig()

    private var channel: Channel? = null
    private var order: List<StreamVariant> = variantOrder(StreamVariant.HLS)
    private var variantIdx = 0
    private var attempts = 0
    private var behindLiveWindow = 0
    // Live variants that failed with a format or HTTP error for the channel
    // currently streaming. Cleared on a fresh success, a rebind and on a retry
    // so everything gets re-tried.
    private val failedVariants = mutableSetOf<StreamVariant>()
    private var lastPositionMs = 0L

    private val variant: StreamVariant get() = order[variantIdx]
    private fun isLive() = channel?.kind == ContentKind.LIVE

    /**
     * Set when the live window was lost while the preview list was busy; the
     * jump to the live edge then runs once the list is idle.
     */
    @Volatile
    private var deferredLiveSeek = false
    private val clearScrollIdle: () -> Unit = PreviewScroll.addIdleListener { onPreviewScrollIdle() }

    // Pending delayed work, cancelled the moment a new stream/network/lifecycle
    // event supersedes it so backoff retries and stable-timers can't stack up.
    private var retryJob: Job? = null
    private var stableJob: Job? = null
    private var stallJob: Job? = null
    private var firstBind = true
    private var stoppedForBackground = false
    private var boundSetting: StreamFormat? = null

    init {
        status.retryAction = { manualRetry() }
    }

    /**
     * Point the player at [ch]. Calling this again is safe and idempotent: if the
     * same channel's playback is still healthy with the same stream format, the
     * player is left completely alone.
     */
    fun bind(ch: Channel?) {
        val sameChannel = ch != null && ch.id == channel?.id && ch.url == channel?.url
        val healthy = player.playerError == null && status.error == null && player.currentMediaItem != null
        // If the channel, the format setting and the playback health are all unchanged, the player
        // is left as it is.
        if (sameChannel && boundSetting == cfg.streamFormat && healthy) return

        channel = ch
        // A changed stream-format setting makes every remembered per-channel variant stale.
        if (boundSetting != null && boundSetting != cfg.streamFormat) StreamSession.workingVariant.clear()
        boundSetting = cfg.streamFormat
        val known = ch?.let { StreamSession.workingVariant[it.id] }
        order = if (known != null) variantOrder(known) else variantOrder(cfg.streamFormat.toVariant())
        variantIdx = 0
        resetCounters()

        // The first bind onto an already-ready player gets a "Reconnecting"
        // overlay instead of the bare spinner.
        val switching = ch != null && firstBind && status.ready
        firstBind = false
        status.error = null
        status.ready = false
        status.reconnecting = switching

        // Live channels start at the default position; VOD/series resume from
        // the saved position.
        val resume = if (ch != null && !isLive() && status.resumeId == ch.id) status.resumeMs else null
        // A saved resume position is used by one bind only.
        status.resumeId = null
        lastPositionMs = resume ?: 0L

        load(resume)
    }

    /** Reconnect immediately after a network change. */
    fun onNetworkChanged() {
        if (stoppedForBackground || channel == null || currentUrl().isBlank()) return
        // Live streams restart at the default position, while VOD keeps its current position.
        if (!isLive()) lastPositionMs = player.currentPosition
        resetCounters()
        status.error = null
        status.reconnecting = true
        load(lastPositionMs)
    }

    // ---- Loading ----

    private fun currentUrl(): String {
        val ch = channel ?: return ""
        return if (ch.kind == ContentKind.LIVE) ch.variantUrl(variant) else ch.url
    }

    private fun resetCounters() {
        attempts = 0
        behindLiveWindow = 0
        failedVariants.clear()
        status.reconnectAttempt = 0
    }

    private fun cancelJobs() {
        retryJob?.cancel()
        stableJob?.cancel()
        stallJob?.cancel()
    }

    private fun recover(formatError: Boolean) {
        cancelJobs()
        status.ready = false
        if (!isLive()) lastPositionMs = player.currentPosition
        player.stop()
        var delayMs: Long
        if (isLive() && formatError) {
            // Fast path: step to the next untried variant after a short delay, no backoff.
            failedVariants += variant
            // Takes the first variant in order not yet marked failed, which may come before the
            // current index.
            val fresh = order.indexOfFirst { it !in failedVariants }
            if (fresh >= 0) {
                variantIdx = fresh
                delayMs = 300
            } else {
                // Every variant has failed, so this either gives up or clears the failed set and
                // starts the cycle again with backoff.
                if (!cfg.autoReconnect || attempts >= cfg.retries) return giveUp()
                failedVariants.clear()
                variantIdx = (variantIdx + 1) % order.size
                delayMs = backoff(attempts + 1)
            }
        } else {
            if (!cfg.autoReconnect || attempts >= cfg.retries) return giveUp()
            // Non-format live errors move to the next variant on every second retry (attempts 1,
            // 3, …) and otherwise retry the same one.
            if (isLive() && attempts % 2 == 1) variantIdx = (variantIdx + 1) % order.size
            delayMs = backoff(attempts + 1)
        }
        // This also runs on the fast path, so variant hops use up the retry budget that is checked
        // once every variant has failed.
        attempts++
        status.reconnectAttempt = attempts
        status.reconnecting = true
        status.error = null
        retryJob = scope.launch { delay(delayMs); load(lastPositionMs) }
    }

    private fun load(resumeMs: Long?) {
        cancelJobs()
        // A new load drops any pending deferred jump to the live edge.
        deferredLiveSeek = false
        PreviewScroll.clearLiveEdgeRequest()
        // Does nothing unless PlayerRegistry reports this player as live.
        if (!PlayerRegistry.isLive(player)) return
        player.stop()
        player.clearMediaItems()
        if (currentUrl().isBlank()) return
        if (!inForeground()) {
            // While in the background nothing is prepared. The position is kept, and onForeground
            // reloads from it.
            if (!isLive()) lastPositionMs = resumeMs ?: lastPositionMs
            stoppedForBackground = true
            return
        }
        val builder = MediaItem.Builder().setUri(currentUrl())
        // The MIME hint is set only for live channels whose URL contains "/live/", and only when
        // the variant has a MIME type.
        if (isLive() && channel?.url?.contains("/live/") == true) variant.mime?.let { builder.setMimeType(it) }
        val item = builder.build()
        // The start position is applied only to non-live items with a positive resume time.
        if (resumeMs != null && resumeMs > 0 && !isLive()) player.setMediaItem(item, resumeMs) else player.setMediaItem(item)
        player.prepare()
        player.playWhenReady = true
    }

    private fun manualRetry() {
        resetCounters()
        status.error = null
        status.reconnecting = true
        load(lastPositionMs)
    }

    private fun giveUp() {
        status.reconnecting = false
        status.error = CHANNEL_UNAVAILABLE
    }

    private fun backoff(n: Int): Long {
        // The delay doubles per attempt and is capped at 16 s, plus up to 399 ms of jitter. For
        // example, n=1 gives 1000 ms, n=3 gives 4000 ms, and n≥5 gives 16000 ms.
        val base = 1000L shl (n - 1).coerceIn(0, 4)
        return base.coerceAtMost(16_000L) + Random.nextLong(0, 400)
    }

    // ---- Listener: errors (detailed classification) ----

    override fun onPlayerError(error: PlaybackException) {
        // Only two in-place jumps to the live edge are allowed. After that, the same error counts
        // as a format error and goes through recover.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && behindLiveWindow < 2) {
            // Fell behind the live window: jump to the live edge, but not while
            // the preview list is busy scrolling.
            if (PreviewScroll.busy) {
                deferredLiveSeek = true
                return
            }
            jumpToLiveEdge()
            return
        }
        var formatError = isFormatError(error.errorCode) || error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
        var cause: Throwable? = error.cause
        // Looks down the cause chain. A bad HTTP response code or a parser failure anywhere in it
        // counts as a format error.
        while (cause != null && !formatError) {
            if (cause is HttpDataSource.InvalidResponseCodeException || cause is ParserException) formatError = true
            cause = cause.cause
        }
        recover(formatError)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                // Playback is rendering again: allow keyframe skipping.
                PreviewScroll.suppressKeyframeSkip = false
                stallJob?.cancel()
                status.error = null
                status.ready = true
                status.reconnecting = false
                // Records the variant that reached READY so the next bind of this channel tries it
                // first.
                channel?.takeIf { it.kind == ContentKind.LIVE }?.let { StreamSession.workingVariant[it.id] = variant }
                failedVariants.clear()
                behindLiveWindow = 0
                stableJob?.cancel()
                // After 60 s of uninterrupted playback the counters reset, so a later failure gets
                // the full retry budget again.
                stableJob = scope.launch { delay(60_000); resetCounters() }
            }
            Player.STATE_BUFFERING -> {
                stallJob?.cancel()
                if (player.playWhenReady && currentUrl().isNotBlank()) {
                    stallJob = scope.launch {
                        delay(25_000)
                        // Still buffering after 25 s counts as a stall and goes through recovery
                        // as a non-format error.
                        if (player.playbackState == Player.STATE_BUFFERING) recover(false)
                    }
                }
            }
            else -> stallJob?.cancel()
        }
    }

    fun onBackground() {
        cancelJobs()
        if (!PlayerRegistry.isLive(player)) return
        if (currentUrl().isNotBlank()) {
            // The position is saved before release so the next bind can resume from it.
            if (!isLive()) { lastPositionMs = player.currentPosition; status.resumeId = channel?.id; status.resumeMs = lastPositionMs }
            stoppedForBackground = true
        }
        PlayerRegistry.release(player, "app stopped")
    }

    fun onForeground() {
        // Reloads only if playback was stopped by going to the background.
        if (stoppedForBackground && PlayerRegistry.isLive(player)) {
            stoppedForBackground = false
            resetCounters()
            status.error = null
            load(lastPositionMs)
        }
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        // A completed seek re-enables keyframe skipping.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) PreviewScroll.suppressKeyframeSkip = false
    }

    private fun jumpToLiveEdge() {
        // Keyframe skipping stays off until a seek completes or playback is ready again.
        PreviewScroll.suppressKeyframeSkip = true
        behindLiveWindow++
        status.reconnecting = true
        player.seekToDefaultPosition()
        player.prepare()
    }

    private fun onPreviewScrollIdle() {
        // The list may have become busy again by the time this runs, so the deferred jump keeps
        // waiting.
        if (PreviewScroll.busy) return
        val deferred = deferredLiveSeek
        deferredLiveSeek = false
        if (!deferred) return
        // The jump limit was reached while waiting, so keyframe skipping is turned back on without
        // seeking.
        if (behindLiveWindow >= 2) {
            PreviewScroll.suppressKeyframeSkip = false
            return
        }
        jumpToLiveEdge()
    }

    fun dispose() {
        // Unregisters the idle listener added at construction.
        clearScrollIdle()
        cancelJobs()
    }
}
