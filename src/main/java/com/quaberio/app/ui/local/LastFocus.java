/*
 * Mutable holder for one FocusRequester; it is null until setReq is called, and each setReq
 * replaces the previous value.
 */
package com.quaberio.app.ui.local;

import androidx.compose.ui.focus.FocusRequester;

/** Holds the last-focused FocusRequester. */
public final class LastFocus {
    private FocusRequester req;
    public final FocusRequester getReq() { return this.req; }
    public final void setReq(FocusRequester focusRequester) { this.req = focusRequester; }
}
