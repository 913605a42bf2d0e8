package com.quaberio.app.data

/**
 * State of a speed-test run, suitable for showing in the UI.
 *
 * @param running true while the test is in progress
 * @param phase short status text shown to the user ("Measuring latency…", "Downloading…", "Done")
 * @param latencyMs lowest request round-trip to the speed-test host, null until measured
 * @param serverLatencyMs lowest request round-trip to the current IPTV server, null until
 *                        the server is pinged
 * @param mbps download speed in megabits/sec, null until a sample is measured
 * @param bytes total bytes received during the run
 * @param error human-readable error, set when the run aborted
 */
data class SpeedTestResult(
    val running: Boolean = false,
    val phase: String = "",
    val latencyMs: Long? = null,
    val serverLatencyMs: Long? = null,
    val mbps: Double? = null,
    val bytes: Long = 0,
    val error: String? = null
) {
    /** Human-readable quality bucket + recommendation. */
    val recommendation: String
        get() {
            // No measurement yet means no recommendation; callers get an empty string.
            val m = mbps ?: return ""
            // Thresholds are checked highest first and the first match wins. For example, 12.3
            // gives "Full HD 1080p recommended". Only the top bucket prints the figure.
            return when {
                m >= 25.0 -> "4K / UHD ready (${"%.0f".format(m)} Mbps)"
                m >= 10.0 -> "Full HD 1080p recommended"
                m >= 5.0 -> "HD 720p recommended"
                m >= 2.5 -> "SD recommended — HD may buffer"
                else -> "Too slow for reliable live TV — try Buffer: High"
            }
        }
}
