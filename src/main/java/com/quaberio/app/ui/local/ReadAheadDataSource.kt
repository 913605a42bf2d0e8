/*
 * Sends every read through a ReadAheadBuffer that pulls large chunks from upstream, and reports
 * transfer events as a non-network source. open resets the buffer before it opens upstream. close
 * always resets the buffer and ends the transfer only if an open succeeded.
 */
package com.quaberio.app.ui.local

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

/**
 * Serves reads from a read-ahead window filled from [upstream], so many small reads
 * turn into few large upstream reads.
 */
@OptIn(UnstableApi::class)
class ReadAheadDataSource(
    private val upstream: DataSource,
    readAheadBytes: Int,
) : BaseDataSource(/* isNetwork = */ false) {

    private val buffer = ReadAheadBuffer(readAheadBytes)
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        // Throws away bytes buffered for an earlier position, so reads for the new DataSpec start
        // clean.
        buffer.reset()
        transferInitializing(dataSpec)
        val length = upstream.open(dataSpec)
        // Set only after upstream opens without error, so close after a failed open skips
        // transferEnded.
        opened = true
        transferStarted(dataSpec)
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val n = this.buffer.read(buffer, offset, length) { dest, off, len ->
            upstream.read(dest, off, len)
        }
        // The count is -1 at the end and 0 for a zero-length read, so only positive counts are
        // reported.
        if (n > 0) {
            bytesTransferred(n)
        }
        return n
    }

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() {
        try {
            upstream.close()
        } finally {
            buffer.reset()
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }
}
