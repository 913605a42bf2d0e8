package com.quaberio.app.local

import org.json.JSONException
import org.json.JSONObject

/** LocalSource -- a persisted, user-added source = everything needed to reconnect later. */
data class LocalSource(
    val id: String,
    val type: SourceType,
    val name: String,
    val location: String,          // SAF URI (content://...) or smb://host/share/base
    val smbUser: String = "",
    val smbDomain: String = "",
    val library: LibraryKind = LibraryKind.MIXED,  // what this source feeds
) {
    /**
     * Keys "user" and "domain" differ from the property names; fromJson must read these same keys.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("type", type.name).put("name", name)
        .put("location", location).put("user", smbUser)
        .put("domain", smbDomain).put("library", library.name)

    companion object {
        // Only a missing "id" throws; absent text fields become empty strings and an unknown type
        // becomes SAF.
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject) = LocalSource(
            id = o.getString("id"),
            type = runCatching { SourceType.valueOf(o.getString("type")) }.getOrDefault(SourceType.SAF),
            name = o.optString("name"),
            location = o.optString("location"),
            smbUser = o.optString("user"),
            smbDomain = o.optString("domain"),
            // Entries without a stored library infer it from their name/location.
            library = if (o.has("library")) {
                // An unrecognised library name falls back to MIXED instead of failing, so one bad
                // value never drops the whole entry.
                runCatching { LibraryKind.valueOf(o.getString("library")) }.getOrDefault(LibraryKind.MIXED)
            } else inferLibrary(o.optString("name"), o.optString("location")),
        )
    }
}
