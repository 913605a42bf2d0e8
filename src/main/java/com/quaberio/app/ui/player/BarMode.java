/*
 * Enumerates the three visibility states of the player chrome, with no attached data; getEntries
 * returns them in declaration order.
 */
package com.quaberio.app.ui.player;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Player chrome visibility state. */
public enum BarMode {
    HIDDEN, PEEK, ACTIVE;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries getEntries() { return ENTRIES; }
}
