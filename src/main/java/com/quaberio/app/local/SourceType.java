/*
 * Enumerates where an import is added from, each with a display label read through getLabel.
 */
package com.quaberio.app.local;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Where an import is being added from. */
public enum SourceType {
    /**
     * SAF and FILE share the label "Storage", so a label alone cannot tell them apart; compare
     * constants instead.
     */
    SAF("Storage"),
    FILE("Storage"),
    SMB("Network share (SMB)"),
    HTTP("HTTP folder");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String label;
    SourceType(String label) { this.label = label; }
    public static EnumEntries getEntries() { return ENTRIES; }
    public final String getLabel() { return label; }
}
