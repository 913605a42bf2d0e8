/*
 * Lists eighteen settings sections as plain constants with no fields, and getEntries returns them
 * as a list built once from values().
 */
package com.quaberio.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SettingsSection {
    GRID,
    GENERAL,
    LOCAL_MEDIA,
    EPG,
    STREAM_FORMAT,
    TIME_FORMAT,
    AUTOMATION,
    PARENTAL,
    PLAYER_SELECTION,
    PLAYER_SETTINGS,
    LAYOUT,
    EXTERNAL_PLAYERS,
    MULTI_SCREEN,
    SPEED_TEST,
    VPN,
    SWITCH_DEVICE_MODE,
    ACCOUNTS,
    CACHE;

    /**
     * Built from values(), so the list follows declaration order, and reordering the constants
     * reorders it.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
