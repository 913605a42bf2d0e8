/*
 * Pairs one focus requester with an integer kept in Compose snapshot state, so composables that
 * read it through the getter see changes made through the setter.
 */
package com.quaberio.app.ui.tv;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.SnapshotIntStateKt;
import androidx.compose.ui.focus.FocusRequester;

/** Focus handles for one rail entry. */
public final class RailEntry {
    private final FocusRequester requester = new FocusRequester();
    /**
     * Starts at zero, and the setter accepts any int without checking it.
     */
    private final MutableIntState attached = SnapshotIntStateKt.mutableIntStateOf(0);

    public final int getAttached() {
        return attached.getIntValue();
    }

    public final void setAttached(int value) {
        attached.setIntValue(value);
    }

    public final FocusRequester getRequester() {
        return requester;
    }
}
