/*
 * Enumerates the kinds of Local Media library, each with a fixed display label read through
 * getLabel.
 */
package com.quaberio.app.local;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Kind of a Local Media library, with its display label. */
public enum LibraryKind {
    MOVIES("Movies"),
    TV("TV Shows"),
    MIXED("Mixed"),
    MUSIC("Music"),
    PHOTOS("Photos");

    /**
     * Built once from values(), so getEntries returns the same shared list, in declaration order,
     * on every call.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String label;
    LibraryKind(String label) { this.label = label; }
    public static EnumEntries getEntries() { return ENTRIES; }
    public final String getLabel() { return label; }
}
