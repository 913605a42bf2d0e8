package com.quaberio.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Classified failure reason for the sign-in screen. */
public enum SignInError {
    /** The server rejected the username/password. */
    CREDENTIALS,
    /** Account past its expiry date. */
    EXPIRED,
    /** Account disabled by the provider. */
    DISABLED,
    /** Valid account but no free connection slots. */
    MAX_CONNECTIONS,
    /** No internet connection at all. */
    OFFLINE,
    /** Request timed out. */
    TIMEOUT,
    /** Couldn't reach/parse the server (wrong URL, blocked, dead host). */
    UNREACHABLE,
    /** The server answered but errored. */
    SERVER,
    /** Anything we couldn't classify. */
    UNKNOWN;

    /**
     * Nine constants in declaration order, from CREDENTIALS to UNKNOWN; UNKNOWN is the fallback
     * for failures none of the others match.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
