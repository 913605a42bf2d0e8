package com.quaberio.app.data

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Network speed tester that measures latency and download throughput.
 *
 * Method:
 *  1. Latency → time several small requests, report the lowest.
 *  2. Server latency → the same against the current IPTV server.
 *  3. Download throughput → read 50 MB payloads until the time budget runs out;
 *     compute Mbps from bytes received and elapsed wall clock.
 *
 * Latency and download use Cloudflare's speed endpoint (`speed.cloudflare.com`).
 */
class SpeedTester(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Failed samples are dropped, so the result is null only when every sample fails. Timing
     * includes reading the body.
     */
    private fun pingMs(url: String, samples: Int = 4): Long? {
        val times = mutableListOf<Long>()
        repeat(samples) {
            runCatching {
                val t0 = System.nanoTime()
                client.newCall(
                    Request.Builder().url(url).get().header("Cache-Control", "no-cache").build()
                ).execute().use { r -> r.body?.bytes() }
                times += (System.nanoTime() - t0) / 1_000_000
            }
        }
        // The lowest sample is kept to filter out one-off slow requests.
        return times.minOrNull()
    }

    suspend fun run(
        durationMs: Long = 10_000,
        onProgress: (SpeedTestResult) -> Unit
    ): SpeedTestResult {
        var state = SpeedTestResult(running = true, phase = "Measuring latency…")
        onProgress(state)

        // Latency samples against a 0-byte endpoint.
        val latencyMs = pingMs("https://speed.cloudflare.com/__down?bytes=0")
        state = state.copy(phase = "Checking IPTV server…", latencyMs = latencyMs)
        onProgress(state)

        // Also ping the current IPTV server, kept separate from the CDN latency above.
        val serverLatencyMs = pingMs(RemotePanel.current, samples = 2)
        state = state.copy(phase = "Downloading…", serverLatencyMs = serverLatencyMs)
        onProgress(state)

        // Download throughput — stream 50 MB blocks back-to-back until the
        //    time budget runs out, then divide total bytes by wall-clock.
        var bytes = 0L
        val startNs = System.nanoTime()
        // The budget is converted from ms to ns: 10_000 ms becomes 10_000_000_000 ns.
        val deadlineNs = startNs + durationMs * 1_000_000
        try {
            // If a 50 MB block ends before the deadline, a new request starts.
            while (System.nanoTime() < deadlineNs && coroutineContext.isActive) {
                val req = Request.Builder()
                    .url("https://speed.cloudflare.com/__down?bytes=50000000")
                    .header("Cache-Control", "no-cache")
                    .build()
                client.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) error("HTTP ${r.code}")
                    val src = r.body?.byteStream() ?: error("empty body")
                    val buf = ByteArray(64 * 1024)
                    var lastReport = System.nanoTime()
                    // The deadline is checked after every 64 KiB read, so a block is abandoned
                    // mid-stream when time runs out.
                    while (System.nanoTime() < deadlineNs && coroutineContext.isActive) {
                        val n = src.read(buf)
                        if (n < 0) break
                        bytes += n
                        val now = System.nanoTime()
                        // Progress is emitted at most every 250 ms, not per read.
                        if (now - lastReport > 250_000_000) {
                            lastReport = now
                            val secs = (now - startNs) / 1_000_000_000.0
                            // Rate uses time since the first request, including connect time. For
                            // example, 12,500,000 bytes after 4 s gives 100,000,000 bits / 4 / 1e6
                            // = 25 Mbps.
                            state = state.copy(mbps = bytes * 8 / secs / 1_000_000, bytes = bytes)
                            onProgress(state)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failure with nothing received aborts; otherwise report whatever was measured.
            if (bytes == 0L) {
                // An HTTP error or an empty body also lands here. It aborts only when no bytes
                // arrived.
                state = state.copy(running = false, phase = "", error = "Speed test failed — check your connection.")
                onProgress(state)
                return state
            }
        }
        // The 1 ms floor avoids dividing by zero when the loop never runs, for example if already
        // cancelled.
        val totalSecs = ((System.nanoTime() - startNs) / 1_000_000_000.0).coerceAtLeast(0.001)
        // The state is rebuilt from scratch, so the final result carries no error even after a
        // mid-run failure.
        state = SpeedTestResult(
            running = false,
            phase = "Done",
            latencyMs = latencyMs,
            serverLatencyMs = serverLatencyMs,
            mbps = bytes * 8 / totalSecs / 1_000_000,
            bytes = bytes
        )
        onProgress(state)
        return state
    }
}
