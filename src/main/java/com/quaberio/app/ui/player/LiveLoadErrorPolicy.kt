package com.quaberio.app.ui.player

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Load error policy for live streams: more retries on cellular, backoff for
 * server errors and throttling, and fail-fast for other HTTP response codes.
 */
internal class LiveLoadErrorPolicy(private val cellular: Boolean) :
    DefaultLoadErrorHandlingPolicy(if (cellular) 12 else 8) {

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val cause = loadErrorInfo.exception
        // Checked first because this is a subtype of HttpDataSourceException, so response-code
        // errors never reach the cellular branch.
        if (cause is HttpDataSource.InvalidResponseCodeException) {
            // Retry 5xx and 429; fail fast on other response codes.
            return if (cause.responseCode >= 500 || cause.responseCode == 429) {
                (1000L * loadErrorInfo.errorCount).coerceAtMost(5_000L) // 1s/2s/3s … 5s
            } else {
                C.TIME_UNSET // fail fast on other HTTP codes
            }
        }
        // Content-type errors fall through to the default policy. errorCount 1 gives 500ms, 3
        // gives 2s, and 5 or more gives 8s.
        if (cellular && cause is HttpDataSource.HttpDataSourceException &&
            cause !is HttpDataSource.InvalidContentTypeException
        ) {
            // Other HTTP data source failures: 500ms/1s/2s/4s/8s, cap 8s.
            return (500L shl (loadErrorInfo.errorCount - 1).coerceIn(0, 4)).coerceAtMost(8_000L)
        }
        return super.getRetryDelayMsFor(loadErrorInfo)
    }

    /**
     * Matches the constructor's count, so every data type gets 12 retries on cellular and 8
     * otherwise.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int = if (cellular) 12 else 8
}
