package com.quaberio.app.data

import com.quaberio.app.BuildConfig
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Request

/**
 * Signs requests to the config and TMDB workers: an HMAC-SHA256 over the worker path, the request
 * time (epoch seconds) and, for an account request, the account key. An account request is keyed
 * with the account's data key, which is never sent; the others with the application id.
 */
object ConfigAuth {
    const val HEADER_TIME = "X-Clones-Time"
    const val HEADER_ACCOUNT = "X-Clones-Account"
    const val HEADER_SIGNATURE = "X-Clones-Signature"

    /** Adds the signing headers for [path] to [builder] and returns it. */
    fun sign(
        builder: Request.Builder,
        path: String,
        dataKey: String? = null,
        accountKey: String? = null,
        nowMs: Long = System.currentTimeMillis(),
    ): Request.Builder {
        val time = (nowMs / 1000).toString()
        if (accountKey != null) builder.header(HEADER_ACCOUNT, accountKey)
        return builder
            .header(HEADER_TIME, time)
            .header(HEADER_SIGNATURE, signature(dataKey ?: BuildConfig.APPLICATION_ID, path, time, accountKey))
    }

    /** Lowercase hex HMAC-SHA256 of "path\ntime[\naccountKey]" under [key]. */
    fun signature(key: String, path: String, time: String, accountKey: String? = null): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val message = listOfNotNull(path, time, accountKey).joinToString("\n")
        return mac.doFinal(message.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
