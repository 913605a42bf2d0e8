package com.quaberio.app.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.State;

import com.quaberio.app.data.UsernameMap;
import com.quaberio.app.data.UsernameNames;

/** Composable accessor for the custom-username map. */
public final class UsernameNamesUiKt {

    /**
     * Reads the current username map and recomposes the caller whenever UsernameNames publishes a
     * new value. It must be called during composition.
     */
    public static final UsernameMap currentUsernameNames(Composer $composer, int $changed) {
        // This start must stay paired with endReplaceGroup on every path, including both trace
        // branches.
        $composer.startReplaceGroup(10884749);
        ComposerKt.sourceInformation($composer, "C(currentUsernameNames)11@460L16:UsernameNamesUi.kt#ehtiss");
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(10884749, $changed, -1, "com.quaberio.app.ui.currentUsernameNames (UsernameNamesUi.kt:10)");
        }
        State map$delegate = SnapshotStateKt.collectAsState(UsernameNames.INSTANCE.getCurrent(), null, $composer, 0, 1);
        UsernameMap map = currentUsernameNames$lambda$0(map$delegate);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        $composer.endReplaceGroup();
        return map;
    }

    private static final UsernameMap currentUsernameNames$lambda$0(State map$delegate) {
        return (UsernameMap) map$delegate.getValue();
    }
}
