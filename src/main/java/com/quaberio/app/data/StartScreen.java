/*
 * Lists the three launch screen choices with display labels read through getLabel, and getEntries
 * gives them in declaration order.
 */
package com.quaberio.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Which screen opens when the app launches. */
public enum StartScreen {
    HOME("Home"),
    LIVE("Live TV"),
    LAST("Last channel");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String label;

    StartScreen(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
