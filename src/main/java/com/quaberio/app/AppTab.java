package com.quaberio.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AppTab {
    HOME,
    LIVE,
    MOVIES,
    SERIES,
    SETTINGS,
    /** Files stored on the device. */
    LOCAL,
    /** Search across all categories. */
    SEARCH;

    /**
     * Built once from values(); getEntries returns this same list, in declaration order.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
