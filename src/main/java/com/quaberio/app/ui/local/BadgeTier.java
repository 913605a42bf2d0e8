package com.quaberio.app.ui.local;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Renderable badge tier. */
public enum BadgeTier {
    /**
     * Declaration order fixes ordinal(); reordering constants changes ordinal() and getEntries()
     * order.
     */
    Dim, Silver, SilverGlow, Gold, GoldGlow, HdrGlow, BronzeGlow;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries getEntries() { return $ENTRIES; }
}
