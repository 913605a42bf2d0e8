package com.quaberio.app.local

import android.content.Context
import android.media.MediaDataSource
import android.util.Log

import com.hierynomus.smbj.share.File

import java.io.IOException

/**
 * Random-access [MediaDataSource] over one SMB file, for
 * [android.media.MediaMetadataRetriever.setDataSource]: every `readAt` is a
 * positioned read on the open file.
 *
 * @param handle set when the file was opened on a dedicated connection, which
 * is then closed together with this source; null when the file came from a
 * pooled share.
 */
class SmbProbeSource private constructor(
    private val handle: Smb.Handle?,
    private val file: File,
) : MediaDataSource() {

    /** Size from metadata; -1 (unknown) if the query fails. */
    private val length = runCatching {
        file.fileInformation.standardInformation.endOfFile
    }.getOrDefault(-1L)

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // Bad arguments return -1 instead of throwing, like a failed read.
        if (position < 0 || offset < 0 || size < 0 || offset + size > buffer.size) return -1
        if (size == 0) return 0
        // Past the end ⇒ -1 by the MediaDataSource contract.
        if (length in 0..position) return -1
        // Short reads are returned as-is; nothing read is reported as end-of-file.
        val n = file.read(buffer, position, offset, size)
        return if (n <= 0) -1 else n
    }

    /**
     * -1 tells the retriever the size is unknown.
     */
    override fun getSize(): Long = length

    override fun close() {
        // A failing file close is swallowed so the dedicated connection below is still closed.
        runCatching { file.close() }
        handle?.close()
    }

    companion object {
        /**
         * Open one file for metadata probing. Tries a pooled share first; only
         * when that fails does it open a fresh connection through [Smb.open],
         * which this source then owns and closes.
         *
         * Throws IOException for an unknown source, and whatever opening the
         * file on the fresh connection throws.
         */
        fun open(context: Context, uri: String): SmbProbeSource {
            val (sourceId, path) = Smb.splitUri(uri)
            val source = Smb.sourceLookup(sourceId)
                ?: throw IOException("Unknown network source")
            runCatching {
                // A pooled share needs no new connection. Any failure here is only logged, and the
                // fresh connection is tried next.
                Smb.withPooledShare(context, source) { share -> Smb.openFile(share, path) }
            }.onSuccess { return SmbProbeSource(null, it) }
                .onFailure {
                    Log.w("LocalMedia", "badge probe open failed for $path: ${Smb.describe(it)}")
                }
            // From here this source owns the connection.
            val handle = Smb.open(context, source)
            return try {
                SmbProbeSource(handle, Smb.openFile(handle.share, path))
            } catch (t: Throwable) {
                // No source exists yet to close the connection, so close it here before
                // rethrowing.
                handle.close()
                throw t
            }
        }
    }
}
