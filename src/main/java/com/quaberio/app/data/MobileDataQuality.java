package com.quaberio.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** The ceiling for video quality on mobile data. */
public enum MobileDataQuality {
    /** Cap around 720p. */
    AUTO("Auto (adapt, up to 720p)"),

    /** No cap — same as Wi-Fi. */
    HIGHEST("Highest (same as Wi-Fi)"),

    /** Cap at 480p. */
    DATA_SAVER("Data saver (up to 480p)");

    /**
     * Order is not by quality: AUTO (720p cap) comes before HIGHEST (no cap) and DATA_SAVER
     * (480p).
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String label;

    MobileDataQuality(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
