package com.quaberio.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** The kind of content: live TV, movies or series. */
public enum ContentKind {
    LIVE,
    MOVIE,
    SERIES;

    /**
     * Cached once; getEntries returns LIVE, MOVIE, SERIES in this order.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
