package com.quaberio.app.ui.player;

import java.util.concurrent.ConcurrentHashMap;

/** Per-launch in-memory stream state: the working variant cached per key. */
public final class StreamSession {

    public static final StreamSession INSTANCE = new StreamSession();

    /**
     * A concurrent map, so threads can read and update it together; its entries last only for this
     * process.
     */
    private static final ConcurrentHashMap<String, StreamVariant> workingFormat = new ConcurrentHashMap<>();

    public static final int $stable = 8;

    public final ConcurrentHashMap<String, StreamVariant> getWorkingFormat() { return workingFormat; }

    private StreamSession() {
    }
}
