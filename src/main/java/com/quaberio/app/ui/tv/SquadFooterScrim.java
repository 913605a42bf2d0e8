package com.quaberio.app.ui.tv;

/** Alpha and tag of the squad footer scrim. */
public final class SquadFooterScrim {
    public static final SquadFooterScrim INSTANCE = new SquadFooterScrim();

    public static final String TAG = "squad-footer-scrim";

    /**
     * At 0.8 alpha, 20% of the content below shows through.
     */
    public static final float ALPHA = 0.8f;

    private SquadFooterScrim() {}
}
