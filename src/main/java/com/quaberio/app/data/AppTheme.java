/*
 * Names the three themes, each with a fixed display label read through getLabel, and getEntries
 * returns them in declaration order.
 */
package com.quaberio.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** The app-wide visual theme. */
public enum AppTheme {
    DARK("Dark"),

    SQUAD("Squad"),

    MINIMALIST("Bruh, It's Minimalistic");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Set once in the constructor and never changed, so each theme's label is constant.
     */
    private final String label;

    AppTheme(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
