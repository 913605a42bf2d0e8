package com.quaberio.app.ui.local;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** What flavour of import a source row is. */
public enum LocalSourceKind {
    /**
     * OTHER covers any row that is none of the four named flavours.
     */
    FILE, CONTENT, SMB, HTTP, OTHER;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries getEntries() { return ENTRIES; }
}
