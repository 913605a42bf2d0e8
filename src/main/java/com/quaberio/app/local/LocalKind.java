/*
 * Enumerates the four kinds of local media item as bare constants; getEntries exposes them as one
 * list built once.
 */
package com.quaberio.app.local;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Kind of a local media item. */
public enum LocalKind {
    MOVIE, EPISODE, MUSIC, PHOTO;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries getEntries() { return ENTRIES; }
}
