/*
 * Enumerates the eight navigation tabs of the Local Media browser, each with a fixed display
 * label; getEntries lists them in declaration order.
 */
package com.quaberio.app.local;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Navigation tabs of the Local Media browser. */
public enum LocalTab {
    HOME("Home"),
    MOVIES("Movies"),
    /**
     * The constant name SHOWS differs from its label, so use getLabel for display text.
     */
    SHOWS("TV Shows"),
    MUSIC("Music"),
    PHOTOS("Photos"),
    WATCHLIST("Watch List"),
    CONTINUE("Continue Watching"),
    SOURCES("Sources");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String label;
    LocalTab(String label) { this.label = label; }
    public static EnumEntries getEntries() { return ENTRIES; }
    public final String getLabel() { return label; }
}
