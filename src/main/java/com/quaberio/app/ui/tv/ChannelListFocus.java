package com.quaberio.app.ui.tv;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.SnapshotIntStateKt;
import androidx.compose.ui.focus.FocusRequester;

/** Focus requester for the channel list plus a nonce that re-arms it. */
public final class ChannelListFocus {
    private final FocusRequester requester = new FocusRequester();
    /**
     * Snapshot state, so composables reading the nonce recompose whenever arm() changes it.
     */
    private final MutableIntState nonce = SnapshotIntStateKt.mutableIntStateOf(0);

    public final int getNonce() {
        return nonce.getIntValue();
    }

    private void setNonce(int value) {
        nonce.setIntValue(value);
    }

    public final FocusRequester getRequester() {
        return requester;
    }

    /** Bumps the nonce so observers request focus again. */
    public final void arm() {
        // Only the change matters, so every call re-arms focus even if nothing else changed.
        setNonce(getNonce() + 1);
    }
}
