package com.quaberio.app.util;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

/** Composition local for perf mode; false unless provided. */
public final class PerfModeKt {
    /**
     * A static local recomposes the whole subtree below its provider when the value changes, so it
     * suits a rarely changing flag.
     */
    private static final ProvidableCompositionLocal LocalPerfMode = CompositionLocalKt.staticCompositionLocalOf(PerfModeKt::defaultPerfMode);

    public static final ProvidableCompositionLocal getLocalPerfMode() {
        return LocalPerfMode;
    }

    private static final Boolean defaultPerfMode() {
        return false;
    }
}
