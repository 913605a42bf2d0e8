/*
 * Routes each open to one source chosen by the URI scheme through localSourceKind, then sends
 * reads, URI, headers and close to that source until the next open. File and content sources are
 * wrapped in ReadAheadDataSource, SMB goes through smbReadAhead, HTTP uses the given http source
 * as is, and any other scheme uses a DefaultDataSource built over http. Before any open, or after
 * close, read returns -1 and headers are empty.
 */
package com.quaberio.app.ui.local

import android.content.Context
import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.ContentDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.TransferListener

/**
 * Delegates to the matching source per URI scheme: read-ahead wrapped sources for
 * `file://`, `content://` and `smb://`, the given [http] source for HTTP, and a
 * [DefaultDataSource] for everything else.
 */
@OptIn(UnstableApi::class)
class LocalSchemeDataSource(
    context: Context,
    private val smb: DataSource,
    private val http: DataSource,
    readAheadBytes: Int = localBufferPlan().readAheadBytes,
) : DataSource {

    private var current: DataSource? = null
    private val file = ReadAheadDataSource(FileDataSource(), readAheadBytes)
    private val content = ReadAheadDataSource(ContentDataSource(context), readAheadBytes)
    private val smbBuffered = smbReadAhead(smb)
    private val other = DefaultDataSource(context, http)

    /**
     * The listener is added to the four wrapped sources; http gets none directly here, though
     * other is built over it.
     */
    override fun addTransferListener(transferListener: TransferListener) {
        smbBuffered.addTransferListener(transferListener)
        file.addTransferListener(transferListener)
        content.addTransferListener(transferListener)
        other.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        val src = when (localSourceKind(dataSpec.uri.scheme)) {
            LocalSourceKind.FILE -> file
            LocalSourceKind.CONTENT -> content
            LocalSourceKind.SMB -> smbBuffered
            LocalSourceKind.HTTP -> http
            LocalSourceKind.OTHER -> other
        }
        // Set before open is called, so that if open throws, close still reaches the chosen
        // source.
        current = src
        return src.open(dataSpec)
    }

    /**
     * With no source open, this reports end of input as -1.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        current?.read(buffer, offset, length) ?: -1

    override fun getUri(): Uri? = current?.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        current?.responseHeaders ?: emptyMap()

    override fun close() {
        current?.close()
        // Clearing it makes later reads return -1 and makes a second close do nothing.
        current = null
    }
}
