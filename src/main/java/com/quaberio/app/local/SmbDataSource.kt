package com.quaberio.app.local

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec

import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.share.File

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.update

/**
 * ExoPlayer data source for SMB URIs. Reads with positioned `smbj` file reads,
 * so a seek only records the new offset and a large file is never pulled whole.
 * Every open and read runs under [SmbReconnect.watch] and falls back to
 * [reconnect] on a retryable failure.
 */
@OptIn(UnstableApi::class)
class SmbDataSource(private val context: Context) : BaseDataSource(true) {

    private var source: LocalSource? = null
    private var path: String = ""
    private var handle: Smb.Handle? = null
    private var file: File? = null
    private var uri: Uri? = null

    private var position = 0L
    private var remaining = 0L

    /** Backoff sleep, injectable so tests don't wait real seconds. */
    internal var sleeper: (Long) -> Unit = { Thread.sleep(it) }

    /** Fresh connection for reconnect, injectable so tests can count retries
     *  without a live SMB server. */
    internal var reconnectOpener: (Context, LocalSource) -> Smb.Handle =
        { c, s -> Smb.open(c, s, quick = true) }

    /** File open, injectable so tests can simulate the file handle failing after
     *  sign-in succeeds. */
    internal var fileOpener: (Smb.Handle, String) -> File = { h, p -> Smb.openFile(h.share, p) }

    /** Positioned read, injectable so tests can simulate read failures. */
    internal var reader: (File, ByteArray, Long, Int, Int) -> Int =
        { f, buffer, pos, offset, len -> f.read(buffer, pos, offset, len) }

    /** Pooled open, injectable so tests can simulate a pooled share whose
     *  file opens fail. */
    internal var pooledOpen: (LocalSource, String) -> File =
        { s: LocalSource, p: String ->
            Smb.withPooledShare(context, s) { sh -> Smb.openFile(sh, p) }
        }

    /**
     * Wall clock, injectable so reconnect-backoff tests don't have to wait
     * out real SMB timeouts. [watch]'s own wall-clock race still uses real
     * time; only the deadline-tracking around it ([startedAt], [tryBudget])
     * reads this.
     */
    internal var clock: () -> Long = { System.currentTimeMillis() }

    /** Reconnect with backoff and run [use] against the fresh file, shared by
     *  [read]'s catch and [open]'s initial open so the two can't drift apart.
     *  [startedAt] is when the original attempt began — [SmbReconnect.tryBudget]
     *  costs every budget below relative to that.
     *
     *  The dead handle is closed and nulled *before* the backoff, so it is
     *  never left readable on error. The close itself is handed off to
     *  [SmbReconnect.background] rather than run inline, since closing a
     *  wedged handle may block.
     *
     *  [use] runs the caller-specific part of one attempt against the fresh
     *  file — a positioned read for [read], the file itself for [open] — under
     *  [SmbReconnect.watch], so every single attempt is bounded, not only the
     *  sequence of retries. */
    private fun <T> reconnect(first: Throwable, startedAt: Long, use: (File) -> T): T {
        // Without a source (open never got far enough to set one) there is nothing to reconnect
        // to, so the original failure is surfaced wrapped in an IOException.
        val src = source ?: throw IOException(first)
        // Counts reconnects in progress. The finally below always undoes this, and the count is
        // clamped so it never goes below zero.
        SmbReconnect.active.update { it + 1 }
        try {
        val deadFile = file
        val deadHandle = handle
        file = null
        handle = null
        SmbReconnect.background {
            // runCatching lets the handle close still run when closing the file throws.
            runCatching { deadFile?.close() }
            deadHandle?.close()
        }
        // Callers already drop the pooled session on a timeout; for any other
        // failure let the pool drop it if it is dead.
        if (!SmbReconnect.isTimeout(first)) Smb.dropDeadPooled(src)
        var last = first
        for ((i, wait) in SmbReconnect.BACKOFF_MS.withIndex()) {
            // Skip the sleep when no retry could still be opened inside the
            // budget anyway — otherwise giving up would still cost the full
            // remaining wait, which is itself the stall being bounded.
            if (SmbReconnect.tryBudget(startedAt, clock() + wait) <= 0L) break
            sleeper(wait)
            // Recomputed after the sleep, since the sleep may overrun the wait it was given.
            val budget = SmbReconnect.tryBudget(startedAt, clock())
            if (budget <= 0L) break
            // A wedged open can only be unblocked by closing its socket, so
            // the open publishes the handle as soon as it exists and the
            // watchdog closes it on timeout.
            val opened = AtomicReference<Smb.Handle?>(null)
            try {
                // Handle, file and the use result come back together, so a timed-out or failed
                // attempt never leaves a half-opened pair in the fields.
                val (h, f, v) = SmbReconnect.watch(
                    ms = budget,
                    onTimeout = { opened.getAndSet(null)?.close() },
                ) {
                    val h = reconnectOpener(context, src).also { opened.set(it) }
                    val f = fileOpener(h, path)
                    Triple(h, f, use(f))
                }
                // The fields are only set once the whole attempt succeeded inside its budget.
                handle = h
                file = f
                Log.i("LocalMedia", "SMB reconnected on try ${i + 1} at $position of $path")
                return v
            } catch (e: Throwable) {
                last = e
                // getAndSet(null) hands the handle to exactly one closer, either the watchdog's
                // onTimeout or this catch. This covers a handle that signed in but whose file open
                // or use then failed.
                val dead = opened.getAndSet(null)
                if (dead != null) {
                    SmbReconnect.background { dead.close() }
                }
                Log.w(
                    "LocalMedia",
                    "SMB reconnect try ${i + 1} failed: ${Smb.describe(e)}",
                )
                // A deliberate interrupt must not be swallowed as just another
                // transient failure to retry past. SocketTimeoutException is an
                // InterruptedIOException too, but stays retryable.
                if (e is InterruptedIOException && e !is SocketTimeoutException) throw e
                if (!SmbReconnect.retryable(e)) break
            }
        }
        // The last attempt's failure is what gets reported, wrapped in an IOException if it is not
        // one already.
        throw last as? IOException ?: IOException(last)
        } finally {
            SmbReconnect.active.update { (it - 1).coerceAtLeast(0) }
        }
    }

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val (sourceId, path) = Smb.splitUri(dataSpec.uri.toString())
        val source = Smb.sourceLookup(sourceId) ?: throw IOException("Unknown network source")
        // Stored before the pooled open, because reconnect() reads source and path if that open
        // fails.
        this.source = source
        this.path = path
        // Taken before the pooled attempt, so its time counts against the reconnect budget too.
        val startedAt = clock()

        // Open through the host's pooled SMB session (see Smb.withPooledShare);
        // a failed open falls back to a fresh connection via reconnect().
        val sharedFile = try {
            // Bounded like the reconnect open; on timeout the pooled session
            // is dropped, which closes the wedged call's connection.
            SmbReconnect.watch(ms = SmbReconnect.TRY_TIMEOUT_MS, onTimeout = { Smb.dropPooled(source) }) { pooledOpen(source, path) }
        } catch (pooledFail: Throwable) {
            Log.w("LocalMedia", "SMB play open failed for $path: ${Smb.describe(pooledFail)}")
            if (Smb.isReadDenied(pooledFail)) ArtHealth.fail(force = true)
            // A session that is still good refused this one file; a reconnect
            // would not change that.
            if (pooledFail is SMBApiException && Smb.sessionStillGood(pooledFail)) {
                throw IOException(pooledFail)
            }
            if (pooledFail is InterruptedIOException && pooledFail !is SocketTimeoutException) {
                throw pooledFail
            }
            // Timeouts stale the shared per-host session, so drop it before
            // reconnecting.
            if (SmbReconnect.isTimeout(pooledFail)) Smb.dropPooled(source)
            if (!SmbReconnect.retryable(pooledFail)) {
                throw pooledFail as? IOException ?: IOException(pooledFail)
            }
            // Retry over a fresh connection within the same time budget.
            reconnect(pooledFail, startedAt) { it }
        }
        file = sharedFile

        // Reads are positioned, so a seek just records the new absolute offset.
        val size = sharedFile.fileInformation.standardInformation.endOfFile
        position = dataSpec.position
        // With length unset the rest of the file is served. For example, size 1000 with position
        // 200 gives 800.
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else size - position
        uri = dataSpec.uri
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // A zero-length request returns 0 rather than end of input.
        if (length == 0) return 0
        if (remaining <= 0L) return C.RESULT_END_OF_INPUT
        // Capped at remaining and at 256 KiB per call. A 1 MiB request with 100 KiB left reads 100
        // KiB.
        val toRead = length.toLong()
            .coerceAtMost(remaining)
            .coerceAtMost(256L * 1024L).toInt()
        // Bounded like open: a stalled read is cut loose by the watchdog and
        // retried over a fresh connection via reconnect().
        val readFile = file ?: return C.RESULT_END_OF_INPUT
        // Each read starts its own budget, not the one from open.
        val startedAt = clock()
        val read = try {
            // On timeout close only this read's file and handle, never the
            // pooled source.
            SmbReconnect.watch(ms = SmbReconnect.TRY_TIMEOUT_MS, onTimeout = { abandon(readFile) }) {
                reader(readFile, buffer, position, offset, toRead)
            }
        } catch (e: Throwable) {
            if (e is InterruptedIOException && e !is SocketTimeoutException) {
                throw e
            }
            if (!SmbReconnect.retryable(e)) throw e as? IOException ?: IOException(e)
            // A timeout while reading over the pooled session (no own handle)
            // stales the shared per-host session too — drop it so the
            // reconnect opens a fresh one.
            val src = source
            if (src != null && handle == null && SmbReconnect.isTimeout(e)) Smb.dropPooled(src)
            Log.w("LocalMedia", "SMB read failed at $position of $path, reconnecting: ${Smb.describe(e)}")
            // position has not advanced on failure, so the retry reads the same offset into the
            // same buffer slot.
            reconnect(e, startedAt) { f -> reader(f, buffer, position, offset, toRead) }
        }
        if (read <= 0) return C.RESULT_END_OF_INPUT
        position += read
        remaining -= read
        bytesTransferred(read)
        return read
    }

    /** Close only this read's file and handle — shuts the stuck socket, leaves
     *  the pooled source intact. */
    private fun abandon(f: File) {
        // On the pooled path handle is null, so only the file gets closed.
        val h = handle
        runCatching { f.close() }
        h?.close()
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        runCatching { file?.close() }
        handle?.close()
        file = null
        handle = null
        // uri is non-null only between a successful open and close, so a failed open or a repeated
        // close reports no end of a transfer that never started or already ended.
        if (uri != null) transferEnded()
        uri = null
    }
}
