package com.quaberio.app.ui.local

import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.DefaultAllocator
import java.io.File
import java.util.Locale

internal const val NETWORK_BUFFER_AFTER_REBUFFER_MS = 2_500
internal const val NETWORK_BUFFER_FOR_PLAYBACK_MS = 1_000
internal const val SMB_READ_AHEAD_BYTES = 512 * 1024
/**
 * 72 MiB, above the plan's 64 MiB byte target. It is checked against the allocator that all three
 * load-control variants share.
 */
internal const val USB_BUFFER_CEILING_BYTES = 72 * 1024 * 1024
/**
 * Used in place of the plan's 15 s minimum once that minimum would need more than the byte target.
 */
internal const val USB_HIGH_BITRATE_MIN_MS = 10_000

/** Buffer plan for local files. */
internal fun localBufferPlan(): LocalBufferPlan = LocalBufferPlan(
    minBufferMs = 15_000,
    maxBufferMs = 30_000,
    bufferForPlaybackMs = 1_000,
    bufferForPlaybackAfterRebufferMs = 2_000,
    targetBufferBytes = 64 * 1024 * 1024,
    prioritizeTimeOverSize = false,
    readAheadBytes = 1024 * 1024
)

/**
 * Locale.ROOT keeps the match independent of the device locale, so "SMB" and "smb" both resolve to
 * SMB.
 */
internal fun localSourceKind(scheme: String?): LocalSourceKind = when (scheme?.lowercase(Locale.ROOT)) {
    "smb" -> LocalSourceKind.SMB
    "http", "https" -> LocalSourceKind.HTTP
    "content" -> LocalSourceKind.CONTENT
    // A URI with no scheme is treated as a plain file path.
    null, "", "file" -> LocalSourceKind.FILE
    else -> LocalSourceKind.OTHER
}

/** Bytes needed for [durationMs] at [bitrateBps]. */
internal fun bufferBytes(bitrateBps: Int, durationMs: Int): Long =
    bitrateBps.toLong() * durationMs / 8_000L

/** Average bitrate from the file length and media duration, or 0 when either is unknown. */
internal fun estimatedBitrateBps(sizeBytes: Long, durationUs: Long): Int {
    // 0 means unknown, so the caller falls back to the declared rate. This check also guards the
    // division below.
    if (sizeBytes <= 0L || durationUs <= 0L || durationUs == C.TIME_UNSET) return 0
    // Example: 3,000,000,000 bytes over 1,200,000,000 µs gives 8,000,000 × 3e9 / 1.2e9 =
    // 20,000,000 bps.
    val bps = 8_000_000L * sizeBytes / durationUs
    // Rates are Int throughout, so large estimates saturate rather than wrap.
    return if (bps <= 0L) 0 else bps.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

/** The larger of the declared rate and the size/duration estimate. */
internal fun usbBitrateBps(declaredBps: Int, sizeBytes: Long, durationUs: Long): Int =
    maxOf(declaredBps.coerceAtLeast(0), estimatedBitrateBps(sizeBytes, durationUs))

/** The on-disk length of [path], or -1 when it is missing or empty. */
internal fun localFileLength(path: String?): Long {
    // File.length() returns 0 for a missing file, so a zero length and an absent path share the -1
    // result.
    if (path.isNullOrEmpty()) return -1L
    val length = File(path).length()
    return if (length > 0L) length else -1L
}

/**
 * The minimum buffer in ms for [bitrateBps] on a disk source: [USB_HIGH_BITRATE_MIN_MS] when the plan's
 * minimum would need more than its byte target, otherwise the plan's minimum.
 */
internal fun usbMinBufferMs(bitrateBps: Int, plan: LocalBufferPlan = localBufferPlan()): Int {
    // An unknown rate keeps the plan's minimum.
    if (bitrateBps <= 0) return plan.minBufferMs
    // Example: at 40,000,000 bps, 15,000 ms needs 75,000,000 bytes, which exceeds the
    // 67,108,864-byte target, so the minimum drops to 10,000 ms. The crossover is about 35.8 Mbps.
    val bytesForMin = bufferBytes(bitrateBps, plan.minBufferMs)
    return if (bytesForMin > plan.targetBufferBytes) USB_HIGH_BITRATE_MIN_MS else plan.minBufferMs
}

internal fun localBufferChoice(known: Boolean, scheme: String?, bitrateBps: Int): LocalBufferChoice {
    // Media that could not be resolved always uses the network plan.
    if (!known) return LocalBufferChoice.NETWORK
    return when (localSourceKind(scheme)) {
        LocalSourceKind.FILE, LocalSourceKind.CONTENT ->
            if (usbMinBufferMs(bitrateBps) < localBufferPlan().minBufferMs) {
                LocalBufferChoice.USB_HIGH
            } else {
                LocalBufferChoice.USB
            }
        // Only disk and content URIs get the disk plans.
        LocalSourceKind.SMB, LocalSourceKind.HTTP, LocalSourceKind.OTHER -> LocalBufferChoice.NETWORK
    }
}

/**
 * The bitrate the player actually selected: the sum of each selected track's format rate, saturated to [Int].
 */
internal fun selectedBitrateBps(selections: Array<out ExoTrackSelection?>): Int =
    selections.sumOf { it?.selectedFormat?.takeIf { format -> format.bitrate > 0 }?.bitrate?.toLong() ?: 0L }
        .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

/** Describes the media item behind [periodId], or an unknown result when it can't be resolved. */
internal fun playbackMedia(timeline: Timeline, periodId: MediaSource.MediaPeriodId): PlaybackMedia {
    val unknown = PlaybackMedia(false, null, null, C.TIME_UNSET, null)
    if (timeline.isEmpty) return unknown
    // A period uid that is absent from this timeline yields the unknown result.
    val periodIndex = timeline.getIndexOfPeriod(periodId.periodUid)
    if (periodIndex == C.INDEX_UNSET) return unknown
    val period = Timeline.Period()
    timeline.getPeriod(periodIndex, period)
    val window = Timeline.Window()
    timeline.getWindow(period.windowIndex, window)
    // An item with no local configuration has no URI to classify.
    val uri = window.mediaItem.localConfiguration?.uri ?: return unknown
    // durationUs may be C.TIME_UNSET. estimatedBitrateBps treats that as unknown.
    return PlaybackMedia(true, uri.scheme, uri.path, window.durationUs, periodId.periodUid)
}

/** Builds a [DefaultLoadControl] from [plan], drawing from [allocator] when one is given. */
internal fun localLoadControl(
    plan: LocalBufferPlan = localBufferPlan(),
    allocator: DefaultAllocator? = null
): DefaultLoadControl = DefaultLoadControl.Builder()
    .apply { allocator?.let(::setAllocator) }
    .setBufferDurationsMs(
        plan.minBufferMs,
        plan.maxBufferMs,
        plan.bufferForPlaybackMs,
        plan.bufferForPlaybackAfterRebufferMs
    )
    .setPrioritizeTimeOverSizeThresholds(plan.prioritizeTimeOverSize)
    .setTargetBufferBytes(plan.targetBufferBytes)
    .build()

/** Wraps an SMB source in a read-ahead buffer of [bytes]. */
internal fun smbReadAhead(smb: DataSource, bytes: Int = SMB_READ_AHEAD_BYTES): DataSource =
    ReadAheadDataSource(smb, bytes)
