package com.quaberio.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Third-party players the user can hand a stream off to. */
public enum ExternalApp {
    VLC("VLC", "org.videolan.vlc"),
    MX("MX Player", "com.mxtech.videoplayer.ad"),
    MX_PRO("MX Player Pro", "com.mxtech.videoplayer.pro"),
    JUST("Just Player", "com.brouken.player"),
    /** No package — let the OS show its own app chooser instead. */
    CHOOSER("Ask every time (system chooser)", null);

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String label;
    /**
     * Null only for CHOOSER; callers must check before using it as a target package.
     */
    private final String packageName;

    ExternalApp(String label, String packageName) {
        this.label = label;
        this.packageName = packageName;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Returns null for CHOOSER, a package name for every other constant.
     */
    public final String getPackageName() {
        return packageName;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
