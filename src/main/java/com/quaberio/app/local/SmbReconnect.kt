/*
 * SmbReconnect runs blocking SMB work on daemon threads with a bounded wait, turning a stall into
 * SocketTimeoutException and running a cleanup callback off the caller's thread. tryBudget and
 * withinDeadline split one 30 s deadline into tries of at most 6 s. isTimeout and retryable sort
 * failures for callers deciding whether to try again.
 */
package com.quaberio.app.local

import com.hierynomus.protocol.transport.TransportException

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Watchdog and retry policy for SMB calls: a blocking span runs on a daemon
 * worker thread and is cancelled after a bounded wait, and failures are
 * classified as timeouts or as worth a reconnect.
 */
internal object SmbReconnect {
    const val DEADLINE_MS = 30000L
    /**
     * With 27 s of DEADLINE_MS spent, tryBudget gives min(6000, 3000) = 3000 ms; at 30 s it gives
     * 0, which watch rejects at once.
     */
    const val TRY_TIMEOUT_MS = 6000L
    const val TRY_TIMEOUT_S = 6L

    val active = MutableStateFlow(0)

    val BACKOFF_MS = longArrayOf(500L, 1500L, 3000L, 4000L, 5000L)

    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r, "smb-watchdog").apply { isDaemon = true }
    }

    /** Time allowed for one try: capped per try and by what is left of the overall deadline. */
    fun tryBudget(startedAt: Long, now: Long): Long =
        minOf(TRY_TIMEOUT_MS, (DEADLINE_MS - (now - startedAt)).coerceAtLeast(0L))

    fun background(block: () -> Unit) {
        pool.execute { runCatching(block) }
    }

    fun <T> watch(ms: Long, onTimeout: () -> Unit = {}, block: () -> T): T {
        if (ms <= 0L) throw SocketTimeoutException("SMB reconnect deadline reached")
        val future = pool.submit(Callable { block() })
        return try {
            future.get(ms, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // Cancel interrupts the worker, and onTimeout runs on the pool so a hanging cleanup
            // cannot delay the throw.
            future.cancel(true)
            background(onTimeout)
            throw SocketTimeoutException("SMB stalled for $ms ms")
        } catch (e: ExecutionException) {
            // Unwrap so callers classify the block's own exception.
            throw e.cause ?: e
        } catch (e: InterruptedException) {
            future.cancel(true)
            background(onTimeout)
            // Restore the interrupt flag consumed by get.
            Thread.currentThread().interrupt()
            throw InterruptedIOException("SMB read interrupted")
        }
    }

    /**
     * Walks the whole cause chain, so a wrapped timeout still counts.
     */
    fun isTimeout(e: Throwable): Boolean = generateSequence(e) { it.cause }.any {
        it is SocketTimeoutException ||
            it is TimeoutException ||
            it.message.orEmpty().contains("timed out", ignoreCase = true) ||
            it.message.orEmpty().contains("timeout", ignoreCase = true)
    }

    fun withinDeadline(startedAt: Long, now: Long): Boolean = now - startedAt < DEADLINE_MS

    fun retryable(e: Throwable): Boolean {
        val status = Smb.statusOf(e)
        // With an SMB status, only read-denied and NOT_FOUND stop retries.
        if (status != null) {
            return !Smb.isReadDenied(e) && !status.contains("NOT_FOUND")
        }
        return generateSequence(e) { it.cause }.any { it is IOException || it is TransportException }
    }
}
