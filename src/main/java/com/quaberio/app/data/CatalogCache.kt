package com.quaberio.app.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** On-device copy of the last loaded catalog, keyed to the account it came from.
 *  Stored as plain JSON in the app's private files dir. */
object CatalogCache {

    /**
     * One fixed file name, so only a single account's catalog is kept; load rejects any other
     * account's.
     */
    private fun file(context: Context) = File(context.filesDir, "catalog.json")

    /** Write buffers to a temp file and renames over the target - a crash mid-save can't
     *  leave a half-written cache that later fails to parse. */
    fun save(context: Context, accountId: String, channels: List<Channel>) {
        // Session accounts are never cached on the device.
        if (SettingsRepository.isSessionAccount(accountId)) return
        // Any JSON or file error is swallowed and the save is silently skipped.
        runCatching {
            val arr = JSONArray()
            for (c in channels) arr.put(JSONObject()
                .put("id", c.id).put("name", c.name).put("category", c.category)
                .put("kind", c.kind.name).put("url", c.url)
                .put("logo", c.logo ?: "").put("desc", c.description ?: "")
                .put("num", c.number ?: 0).put("epg", c.epgChannelId ?: "")
                .put("xmltv", c.xmltvId ?: "").put("added", c.addedMs))
            // The temp file sits in the same directory as the target, so the rename stays on one
            // filesystem.
            val tmp = File(context.filesDir, "catalog.json.part")
            tmp.writeText(JSONObject()
                .put("account", accountId).put("savedAt", System.currentTimeMillis())
                .put("channels", arr).toString())
            tmp.renameTo(file(context))
        }
    }

    fun load(context: Context, accountId: String): List<Channel>? = runCatching {
        val f = file(context)
        if (!f.exists()) return null
        val root = JSONObject(f.readText())
        if (root.optString("account") != accountId) return null // stale: another account's
        val arr = root.getJSONArray("channels")
        ArrayList<Channel>(arr.length()).apply {
            for (i in 0 until arr.length()) {
                // A malformed entry or unknown kind throws, discarding the whole cache rather than
                // returning a partial list.
                val o = arr.getJSONObject(i)
                add(Channel(
                    id = o.getString("id"), name = o.optString("name"),
                    category = o.optString("category"),
                    kind = ContentKind.valueOf(o.optString("kind", "LIVE")),
                    url = o.optString("url"),
                    logo = o.optString("logo").ifBlank { null },
                    description = o.optString("desc").ifBlank { null },
                    number = o.optInt("num").takeIf { it > 0 },
                    epgChannelId = o.optString("epg").ifBlank { null },
                    xmltvId = o.optString("xmltv").ifBlank { null },
                    addedMs = o.optLong("added")))
            }
        }
    }.getOrNull()

    /** Account details saved alongside the catalog. */
    data class Meta(
        val savedAt: Long,
        /** Account expiry as epoch millis, or null. */
        val expMs: Long?,
        val expKnown: Boolean,
        val maxConnections: Int?,
        /** The server's default stream format, if known. */
        val defaultFormat: StreamFormat?
    )

    private fun metaFile(context: Context) = File(context.filesDir, "catalog_meta.json")

    fun save(context: Context, accountId: String, result: XtreamCatalogResult) {
        if (SettingsRepository.isSessionAccount(accountId)) return
        // The channel list is written first; a failed meta write can leave a fresh catalog beside
        // older meta.
        save(context, accountId, result.channels)
        runCatching {
            // Zero and "" mark missing values; meta() maps them back to null.
            metaFile(context).writeText(JSONObject()
                .put("account", accountId).put("savedAt", System.currentTimeMillis())
                .put("exp", result.expMs ?: 0L)
                .put("maxConn", result.maxConnections ?: 0)
                .put("fmt", result.defaultFormat?.name ?: "")
                .toString())
        }
    }

    /**
     * Checked separately from the catalog file, so either one may match the account without the
     * other.
     */
    fun meta(context: Context, accountId: String): Meta? = runCatching {
        val f = metaFile(context)
        if (!f.exists()) return null
        val root = JSONObject(f.readText())
        if (root.optString("account") != accountId) return null
        Meta(savedAt = root.optLong("savedAt"),
             expMs = root.optLong("exp", 0L).takeIf { it > 0 },
             expKnown = true,
             maxConnections = root.optInt("maxConn", 0).takeIf { it > 0 },
             defaultFormat = StreamFormat.entries.firstOrNull { it.name == root.optString("fmt") })
    }.getOrNull()
}
