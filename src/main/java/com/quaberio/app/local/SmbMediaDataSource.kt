package com.quaberio.app.local

import android.content.Context
import android.media.MediaDataSource

import com.hierynomus.smbj.share.File

import java.io.IOException

/**
 * [MediaDataSource] over an SMB URI, serving positioned reads from a network file.
 */
class SmbMediaDataSource @Throws(IOException::class) constructor(context: Context, uri: String) : MediaDataSource() {

    private val handle: Smb.Handle
    private val file: File
    private val length: Long

    init {
        val (sourceId, path) = Smb.splitUri(uri)
        val source = Smb.sourceLookup(sourceId) ?: throw IOException("Unknown network source")
        handle = Smb.open(context, source)
        try {
            file = Smb.openFile(handle.share, path)
            length = file.fileInformation.standardInformation.endOfFile
        } catch (e: Throwable) {
            // No caller gets this source to close, so the opened connection is closed here.
            handle.close()
            throw e
        }
    }

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // At or past the end, -1 signals end of stream.
        if (position >= length) return -1
        // Clamped to the bytes left. Length 1000, position 900 and size 4096 read 100, and the
        // result fits an Int because it is at most size.
        val toRead = minOf(size.toLong(), length - position).toInt()
        return file.read(buffer, position, offset, toRead)
    }

    override fun getSize(): Long = length

    override fun close() {
        // runCatching lets the handle still close when closing the file throws.
        runCatching { file.close() }
        handle.close()
    }
}
