package com.quaberio.app.data

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Fetches the current panel from the remote config worker. The fetched panel is kept in a
 *  small no-backup file, written to a `.part` file first and renamed over the old one.
 *  Storage and network I/O run inside [refresh] on the IO dispatcher. */
object RemotePanel {
    const val WORKER_URL = "https://config.example/panel"

    @Volatile
    internal var resolver: PanelResolver? = null

    /** The resolver's current panel, or "" when none is known. */
    val current: String get() = resolver?.current.orEmpty()

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(1500L, TimeUnit.MILLISECONDS)
            .readTimeout(1500L, TimeUnit.MILLISECONDS)
            .callTimeout(2500L, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    suspend fun refresh(context: Context) = withContext(Dispatchers.IO) {
        val r = synchronized(this@RemotePanel) {
            resolver ?: run {
                val file = File(context.applicationContext.noBackupFilesDir, "panel-v1")
                PanelResolver(
                    { if (file.exists() && file.length() <= 512L) file.readText() else null },
                    { panel: String ->
                        val tmp = File(file.parentFile, "panel-v1.part")
                        tmp.writeText(panel)
                        if (!tmp.renameTo(file)) {
                            tmp.delete()
                        }
                    },
                    { fetchPanel() },
                ).also { resolver = it }
            }
        }
        r.refresh()
    }

    /** Asks the worker for the panel; null on any failure or an oversized (> 4096 chars) reply. */
    internal fun fetchPanel(): String? = try {
        val req = ConfigAuth.sign(
            Request.Builder().url(WORKER_URL).header("User-Agent", "Clones"),
            "/panel",
        ).post("{}".toRequestBody("application/json".toMediaType())).build()
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return@use null
            val source = res.body?.source() ?: return@use null
            source.request(4097L)
            val text = source.buffer.clone().readUtf8(minOf(4097L, source.buffer.size))
            if (text.length > 4096) return@use null
            JSONObject(text).opt("panel") as? String
        }
    } catch (e: Exception) {
        null
    }
}
