/*
 * Offers two live video quality choices, HIGHEST and AUTO, each with a display label from
 * getLabel, and getEntries returns them in declaration order.
 */
package com.quaberio.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Which live video quality to deliver. */
public enum VideoQuality {
    HIGHEST("Highest"),
    AUTO("Auto (adapt to bandwidth)");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String label;

    VideoQuality(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
