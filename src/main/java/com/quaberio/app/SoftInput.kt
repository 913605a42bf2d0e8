package com.quaberio.app

import android.view.WindowManager

/** TV pans the window for the keyboard; phones and tablets resize it. */
fun softInputModeFor(isTv: Boolean): Int =
    // Both branches keep SOFT_INPUT_STATE_UNCHANGED, so only the adjust flag differs between TV
    // and other devices.
    if (isTv) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
    else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
