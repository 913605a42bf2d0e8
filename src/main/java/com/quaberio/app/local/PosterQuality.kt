/*
 * Pairs optional res and hdr labels; getLabels drops nulls, res first.
 */
package com.quaberio.app.local

data class PosterQuality(val res: String?, val hdr: String?) {
    fun getLabels(): List<String> = listOfNotNull(res, hdr)
}
