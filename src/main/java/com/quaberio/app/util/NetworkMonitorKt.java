package com.quaberio.app.util;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocal;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.State;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

/** Starts NetworkMonitor and exposes its state as Compose state. */
public final class NetworkMonitorKt {
    public static final State rememberNetState(Composer composer, int $changed) {
        // Every path must reach endReplaceGroup, or the composer's group stack becomes unbalanced.
        composer.startReplaceGroup(512239902);
        ComposerKt.sourceInformation(composer, "C(rememberNetState)67@2825L7,69@2895L16:NetworkMonitor.kt#7n0dsq");
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(512239902, $changed, -1, "com.quaberio.app.util.rememberNetState (NetworkMonitor.kt:66)");
        }
        CompositionLocal localContext = AndroidCompositionLocals_androidKt.getLocalContext();
        ComposerKt.sourceInformationMarkerStart(composer, 2023513938, "CC:CompositionLocal.kt#9igjgp");
        Object consume = composer.consume(localContext);
        ComposerKt.sourceInformationMarkerEnd(composer);
        final Context context = (Context) consume;
        // Runs on every recomposition, not just the first, so start must tolerate repeated calls.
        NetworkMonitor.INSTANCE.start(context);
        // Uses the StateFlow overload, so the first composition already sees the flow's current
        // value rather than a placeholder.
        State state = SnapshotStateKt.collectAsState(NetworkMonitor.INSTANCE.getState(), null, composer, 0, 1);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        composer.endReplaceGroup();
        return state;
    }
}
