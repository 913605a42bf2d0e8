/*
 * Names the five grid player slots, each with an upper-case display label, and getEntries lists
 * them in declaration order.
 */
package com.quaberio.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** The five dedicated grid players. */
public enum PlayerSlot {
    LIVE("LIVE"),
    MOVIES("MOVIES"),
    SERIES("SERIES"),
    /**
     * The label uses a space where the constant name has an underscore, so name() and getLabel()
     * differ for this slot.
     */
    CATCH_UP("CATCH UP"),
    RECORDINGS("RECORDINGS");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String label;

    PlayerSlot(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
