package com.quaberio.app.ui.settings;

import com.quaberio.app.data.ParentalKind;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Tabs of Settings -> Parental Control: the category groups, each with its
 *  [kind], plus the PIN update tab, which has no kind. */
enum PcTab {
    /**
     * Labels are upper-case display text; each category tab maps to exactly one ParentalKind.
     */
    LIVE("LIVE CATEGORIES", ParentalKind.LIVE),
    MOVIES("MOVIES CATEGORIES", ParentalKind.MOVIE),
    SERIES("SERIES CATEGORIES", ParentalKind.SERIES),
    /** Not a category. */
    PIN("UPDATE PIN", null);

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String label;
    private final ParentalKind kind;

    PcTab(String label, ParentalKind kind) {
        this.label = label;
        this.kind = kind;
    }

    /**
     * Null for PIN, so check it before treating a tab as a category group.
     */
    public final ParentalKind getKind() { return this.kind; }

    public final String getLabel() { return this.label; }

    public static EnumEntries getEntries() { return ENTRIES; }
}
