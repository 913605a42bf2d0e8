/*
 * Chooses how much to buffer for each local playback item by handing every buffering decision to
 * one of three delegate controls. Every delegate receives each lifecycle call, in a fixed order.
 * onTracksSelected records the summed bitrate of the selected tracks. Each later decision resolves
 * the item from the timeline and takes the larger of that recorded rate and a size/duration
 * estimate. It then picks the delegate from the item's scheme and that rate. Before any track
 * selection the recorded rate is 0, so only the file-size estimate counts.
 */
package com.quaberio.app.ui.local

import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.DefaultAllocator

/**
 * Local playback's load control. Each item is dispatched to one of three [DefaultLoadControl] variants
 * (disk, high-bitrate disk, network) that share one allocator; disk sources also stop loading once the
 * shared allocator reaches [USB_BUFFER_CEILING_BYTES].
 */
internal class LocalPlaybackLoadControl : LoadControl {
    /**
     * The first argument is trimOnReset. All three delegates draw from this allocator, so
     * totalBytesAllocated covers whatever any of them has loaded.
     */
    private val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
    private val usb = localLoadControl(allocator = allocator)
    /**
     * Used when 15 s would exceed the 64 MiB target. For example, 40 Mbps needs 40,000,000 ×
     * 15,000 / 8,000 = 75,000,000 bytes, which is more than 67,108,864, so this 10 s variant is
     * chosen.
     */
    private val usbHigh = localLoadControl(
        plan = localBufferPlan().copy(minBufferMs = USB_HIGH_BITRATE_MIN_MS),
        allocator = allocator
    )
    /**
     * Minimum and maximum are both 50 s, and the byte target stays at the builder default.
     */
    private val network = DefaultLoadControl.Builder()
        .setAllocator(allocator)
        .setBufferDurationsMs(50_000, 50_000, NETWORK_BUFFER_FOR_PLAYBACK_MS, NETWORK_BUFFER_AFTER_REBUFFER_MS)
        .build()

    /** Length of the last sized file, keyed by its period uid so the same item is not re-read. */
    private var sizedUid: Any? = null
    /**
     * Stays at -1 until a file item with a period uid has been sized.
     */
    private var sizedBytes: Long = C.LENGTH_UNSET.toLong()
    private var declaredBps: Int = 0

    /**
     * Lifecycle calls reach all three delegates, so whichever one is picked later has already seen
     * the same player.
     */
    private fun each(block: (DefaultLoadControl) -> Unit) {
        block(usb)
        block(usbHigh)
        block(network)
    }

    override fun onPrepared(playerId: PlayerId) = each { it.onPrepared(playerId) }

    override fun onTracksSelected(
        parameters: LoadControl.Parameters,
        trackGroups: TrackGroupArray,
        trackSelections: Array<out ExoTrackSelection?>
    ) {
        // Recorded before delegating. It is 0 when no selected format reports a bitrate.
        declaredBps = selectedBitrateBps(trackSelections)
        each { it.onTracksSelected(parameters, trackGroups, trackSelections) }
    }

    override fun onStopped(playerId: PlayerId) = each { it.onStopped(playerId) }

    override fun onReleased(playerId: PlayerId) = each { it.onReleased(playerId) }

    override fun getAllocator(): Allocator = allocator

    /** No back buffer is kept for any source. */
    override fun getBackBufferDurationUs(playerId: PlayerId): Long = 0L

    override fun retainBackBufferFromKeyframe(playerId: PlayerId): Boolean = false

    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
        val choice = choiceFor(parameters)
        // This check comes before any delegate is asked. The 72 MiB ceiling is 75,497,472 bytes
        // and counts bytes from every delegate in the shared allocator.
        if (choice != LocalBufferChoice.NETWORK &&
            allocator.totalBytesAllocated >= USB_BUFFER_CEILING_BYTES
        ) return false // disk sources stop at the shared allocator ceiling
        return when (choice) {
            LocalBufferChoice.USB, LocalBufferChoice.USB_HIGH -> {
                // Both disk controls are asked on every call; the chosen one's answer is used.
                val diskWouldLoad = usb.shouldContinueLoading(parameters)
                val highWouldLoad = usbHigh.shouldContinueLoading(parameters)
                if (choice == LocalBufferChoice.USB_HIGH) highWouldLoad else diskWouldLoad
            }
            LocalBufferChoice.NETWORK -> network.shouldContinueLoading(parameters)
        }
    }

    /**
     * The choice is recomputed on every call, so it can change within one item once a new track
     * selection alters declaredBps.
     */
    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean = when (choiceFor(parameters)) {
        LocalBufferChoice.USB -> usb.shouldStartPlayback(parameters)
        LocalBufferChoice.USB_HIGH -> usbHigh.shouldStartPlayback(parameters)
        LocalBufferChoice.NETWORK -> network.shouldStartPlayback(parameters)
    }

    override fun shouldContinuePreloading(
        timeline: Timeline,
        mediaPeriodId: MediaSource.MediaPeriodId,
        bufferedDurationUs: Long
    ): Boolean {
        // The preloaded period is classified with declaredBps from the current selection, not its
        // own tracks.
        val choice = choiceFor(timeline, mediaPeriodId)
        val delegate = when (choice) {
            LocalBufferChoice.USB -> usb
            LocalBufferChoice.USB_HIGH -> usbHigh
            LocalBufferChoice.NETWORK -> network
        }
        return delegate.shouldContinuePreloading(timeline, mediaPeriodId, bufferedDurationUs)
    }

    private fun choiceFor(parameters: LoadControl.Parameters): LocalBufferChoice =
        choiceFor(parameters.timeline, parameters.mediaPeriodId)

    /**
     * An item that can't be resolved, or has no uri, falls to NETWORK.
     */
    private fun choiceFor(timeline: Timeline, mediaPeriodId: MediaSource.MediaPeriodId): LocalBufferChoice {
        val media = playbackMedia(timeline, mediaPeriodId)
        val bitrate = usbBitrateBps(declaredBps, cachedFileBytes(media), media.durationUs)
        return localBufferChoice(media.known, media.scheme, bitrate)
    }

    /**
     * Only FILE-scheme items are sized, so content items rely on declaredBps alone. A single entry
     * is cached, and a missing file (-1) is never cached and is re-read on each call.
     */
    private fun cachedFileBytes(media: PlaybackMedia): Long {
        if (localSourceKind(media.scheme) != LocalSourceKind.FILE) return C.LENGTH_UNSET.toLong()
        val uid = media.periodUid
        if (uid != null && uid == sizedUid && sizedBytes > 0L) return sizedBytes
        val bytes = localFileLength(media.path)
        if (bytes > 0L && uid != null) {
            sizedUid = uid
            sizedBytes = bytes
        }
        return bytes
    }
}
