/*
 * Downloads XMLTV guide files into the app's private "epg" folder and turns them into EpgEntry
 * lists for live channels. inbuiltUrl builds the panel's xmltv.php address with the credentials as
 * query parameters. download writes to a ".part" file, gunzips it when the URL ends in ".gz", and
 * renames it into place only if it is non-empty. parse streams a file with a pull parser, keeping
 * the current programme in local variables, and needs the map from idMap, which links each xmltv
 * id to the live channel ids that share it.
 */
package com.quaberio.app.data

import android.content.Context
import android.util.Xml
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

object Xmltv {

    /**
     * One client for every download; the long read timeout leaves room for large guide files.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Creates the folder on each call, so the returned paths can be written at once.
     */
    fun dir(context: Context): File = File(context.filesDir, "epg").apply { mkdirs() }
    fun inbuiltFile(context: Context): File = File(dir(context), "inbuilt.xml")
    fun sourceFile(context: Context, index: Int): File = File(dir(context), "source_$index.xml")

    fun inbuiltUrl(cfg: XtreamConfig): String? {
        val p = cfg.forPanel()
        if (!p.isConfigured) return null
        val base = p.serverUrl.trim().trimEnd('/') + "/xmltv.php"
        val url = base.toHttpUrlOrNull() ?: return null
        return url.newBuilder().let {
            it.addQueryParameter("username", p.username)
            it.addQueryParameter("password", p.password)
            it.build().toString()
        }
    }

    /**
     * An HTTP error, a missing body, any exception, an empty result or a failed rename all give
     * false.
     */
    fun download(url: String, dest: File, userAgent: String): Boolean {
        return try {
            val req = Request.Builder().url(url).header("User-Agent", userAgent).build()
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return false
                val body = r.body ?: return false
                val tmp = File(dest.parentFile, dest.name + ".part")
                var stream: InputStream = body.byteStream()
                // Compression is judged only from the URL suffix, not from response headers.
                if (url.endsWith(".gz")) stream = GZIPInputStream(stream)
                stream.use { input -> tmp.outputStream().use { out -> input.copyTo(out) } }
                tmp.length() > 0 && tmp.renameTo(dest)
            }
        } catch (e: Exception) { false }
    }

    /**
     * SimpleDateFormat keeps mutable state, so parseTime locks each formatter while it uses it.
     */
    private val timeFmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
    private val timeFmtNoZone = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
    /**
     * Tries the stamp with its trailing zone offset first. On failure, it reads the first 14
     * digits in the device's default zone. Blank or unreadable input gives 0.
     */
    private fun parseTime(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        return try { synchronized(timeFmt) { timeFmt.parse(raw.trim())?.time ?: 0L } } catch (e: Exception) {
            try { synchronized(timeFmtNoZone) { timeFmtNoZone.parse(raw.trim().take(14))?.time ?: 0L } } catch (e2: Exception) { 0L }
        }
    }

    /** Keeps only programmes overlapping the span from 3 hours ago to 36 hours ahead. */
    fun parse(file: File, idMap: Map<String, List<String>>): List<EpgEntry> {
        if (!file.exists() || idMap.isEmpty()) return emptyList()
        val now = System.currentTimeMillis()
        val from = now - 3L * 60 * 60 * 1000
        val to = now + 36L * 60 * 60 * 1000
        val out = ArrayList<EpgEntry>()
        try {
            file.inputStream().buffered().use { input ->
                val p = Xml.newPullParser()
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                p.setInput(input, null)
                // A non-null chIds means the current programme's channel is mapped; component says
                // whether incoming text belongs to title or desc.
                var chIds: List<String>? = null
                var start = 0L; var stop = 0L; var title: String? = null; var desc: String? = null
                var component: String? = null
                var ev = p.eventType
                while (ev != XmlPullParser.END_DOCUMENT) {
                    when (ev) {
                        XmlPullParser.START_TAG -> when (p.name) {
                            "programme" -> {
                                // An unmapped channel yields null, so its title and desc text is
                                // ignored and nothing is emitted.
                                chIds = idMap[p.getAttributeValue(null, "channel")]
                                start = parseTime(p.getAttributeValue(null, "start"))
                                stop = parseTime(p.getAttributeValue(null, "stop"))
                                title = null; desc = null
                            }
                            "title", "desc" -> component = if (chIds != null) p.name else null
                        }
                        // Only the first text event of each title or desc is kept per programme.
                        XmlPullParser.TEXT -> when (component) {
                            "title" -> if (title == null) title = p.text
                            "desc" -> if (desc == null) desc = p.text
                        }
                        XmlPullParser.END_TAG -> when (p.name) {
                            "title", "desc" -> component = null
                            "programme" -> {
                                val ids = chIds
                                // With now at 12:00 the window starts at 09:00: 08:30–09:15 is
                                // kept, 08:00–09:00 is dropped. A stop time that fails to parse
                                // gives 0, which fails stop > start.
                                if (ids != null && stop > start && stop > from && start < to) {
                                    for (id in ids) {
                                        // Adds one entry per mapped channel; a missing or blank
                                        // title becomes "Program".
                                        out.add(EpgEntry(id, title?.trim().orEmpty().ifBlank { "Program" }, start, stop, desc?.trim()))
                                    }
                                }
                                chIds = null
                            }
                        }
                    }
                    ev = p.next()
                }
            }
        } catch (e: Exception) { }
        return out
    }

    /** xmltv id → list of LIVE channel ids mapped from it */
    fun idMap(channels: List<Channel>): Map<String, List<String>> =
        channels.filter { it.kind == ContentKind.LIVE && !it.xmltvId.isNullOrBlank() }
            .groupBy { it.xmltvId!! }
            .mapValues { v -> v.value.map { it.id } }
}
