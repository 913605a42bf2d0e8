package com.quaberio.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Which device layout the app runs in: phone/tablet or Android-TV (D-pad).
 * {@link #AUTO} detects it from the device.
 */
public enum DeviceMode {
    /**
     * AUTO is declared first, so its ordinal is 0 and getEntries lists it before PHONE and TV.
     */
    AUTO("Auto-detect"),
    PHONE("Phone / tablet layout"),
    TV("TV layout (D-pad)");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String label;

    DeviceMode(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
