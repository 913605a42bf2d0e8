/*
 * Enumerates three buffer presets for local playback as bare constants with no attached values;
 * getEntries lists them in order.
 */
package com.quaberio.app.ui.local;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Buffer presets for local playback. */
public enum LocalBufferChoice {
    USB, USB_HIGH, NETWORK;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static EnumEntries getEntries() { return ENTRIES; }
}
