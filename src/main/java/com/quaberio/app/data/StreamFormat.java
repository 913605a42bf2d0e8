package com.quaberio.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Live-stream container format to request. */
public enum StreamFormat {
    /** No preference - let the panel decide. */
    DEFAULT("Default", ""),
    /** MPEG-TS stream (.ts). */
    TS("MPEGTS (.ts)", "ts"),
    /** HLS playlist (.m3u8). */
    HLS("HLS (.m3u8)", "m3u8");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String label;

    /** Stream-URL extension for this format ("" for {@link #DEFAULT}). */
    private final String ext;

    StreamFormat(String label, String ext) {
        this.label = label;
        // Empty only for DEFAULT; TS gives "ts" and HLS gives "m3u8", without a leading dot.
        this.ext = ext;
    }

    /**
     * Never null; check for empty to detect DEFAULT.
     */
    public final String getExt() {
        return ext;
    }

    public final String getLabel() {
        return label;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
