/*
 * Lists three ways video can fit its surface, each with a fixed display label from getLabel, and
 * getEntries returns them in declaration order.
 */
package com.quaberio.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** How the live-TV video fits its player surface. */
public enum ResizeMode {
    FIT("Fit"),
    FILL("Stretch / Fill"),
    ZOOM("Zoom / Crop");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String label;

    ResizeMode(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
