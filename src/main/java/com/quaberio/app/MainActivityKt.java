package com.quaberio.app;

import android.view.WindowManager;

public final class MainActivityKt {
  /** TV pans the window for the keyboard; phones and tablets resize it. */
  public static final int softInputModeFor(boolean isTv) {
      // Both branches keep SOFT_INPUT_STATE_UNCHANGED, so only the adjust flag differs between TV
      // and other devices.
      return isTv
              ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
              : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
  }
}
