package com.quaberio.app.local

import okhttp3.HttpUrl
import okhttp3.Request

/**
 * TMDb credential handling: v4 read-access tokens (JWT, "eyJ…") go in the
 * Authorization header; v3 keys (32-hex) go in the api_key query param.
 */
internal object TmdbAuth {
    /**
     * A JWT has three segments, so exactly two dots.
     */
    fun isV4(key: String): Boolean = key.trim().let { it.startsWith("eyJ") && it.count { c -> c == '.' } == 2 }

    fun looksValid(key: String): Boolean {
        val k = key.trim()
        return isV4(k) || k.matches(Regex("^[0-9a-fA-F]{32}$"))
    }

    /** Apply whichever credential style matches. */
    fun apply(url: HttpUrl.Builder, req: Request.Builder, key: String) {
        val k = key.trim()
        // A v4 token is sent only as a header, never in the query string.
        if (isV4(k)) req.header("Authorization", "Bearer $k") else url.addQueryParameter("api_key", k)
    }
}
