/*
 * Enumerates stream format variants, each pairing a file extension with a MIME type, read through
 * getExt and getMime.
 */
package com.quaberio.app.ui.player;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Stream format variants: HLS, MPEG-TS, or the raw URL as given. */
public enum StreamVariant {
    HLS("m3u8", "application/x-mpegURL"),
    TS("ts", "video/mp2t"),
    /**
     * RAW leaves both ext and mime null, so callers of getExt or getMime must handle null for this
     * variant.
     */
    RAW(null, null);

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String ext;
    private final String mime;

    StreamVariant(String ext, String mime) {
        this.ext = ext;
        this.mime = mime;
    }

    public final String getExt() { return ext; }

    public final String getMime() { return mime; }

    public static EnumEntries getEntries() { return ENTRIES; }
}
