/*
 * Defines two surround audio modes, each pairing a short label from getLabel with a longer detail
 * sentence from getDetail, and getEntries returns them in declaration order.
 */
package com.quaberio.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** How the player should treat surround audio. */
public enum SurroundMode {
    AUTO(
        "Auto",
        "Use the surround sound this device offers, including Dolby Digital Plus and Atmos."
    ),

    STABLE(
        "Stable surround",
        "Keeps Dolby Digital 5.1. Dolby Digital Plus and Atmos play on " +
            "this device instead of being passed through, so the sound does not cut in and " +
            "out."
    );

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String label;
    private final String detail;

    SurroundMode(String label, String detail) {
        this.label = label;
        this.detail = detail;
    }

    public final String getDetail() {
        return detail;
    }

    public final String getLabel() {
        return label;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
