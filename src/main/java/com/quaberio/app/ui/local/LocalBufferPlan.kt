/*
 * Holds the buffer durations, byte target, size-versus-time priority and read-ahead size for one
 * local playback setup.
 */
package com.quaberio.app.ui.local

internal data class LocalBufferPlan(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int,
    val targetBufferBytes: Int,
    val prioritizeTimeOverSize: Boolean,
    val readAheadBytes: Int
)
