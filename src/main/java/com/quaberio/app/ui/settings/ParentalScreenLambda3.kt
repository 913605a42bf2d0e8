package com.quaberio.app.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Restart lambda: re-runs the parental screen content with its captured arguments. */
class ParentalScreenLambda3(
    private val title: String,
    private val subtitle: String,
    private val key: String,
    private val enabled: Boolean,
    private val onChange: Function1<*, *>,
    private val modifier: Modifier,
    private val flags: Int,
    private val count: Int?,
    private val mask: Int,
    private val mask2: Int
) : Function2<Composer?, Int?, Unit> {
    /**
     * Compose restarts this scope with p1 and p2. They are passed after the captured fields, so
     * the field order must match ParentalScreenContent's parameters.
     */
    override fun invoke(p1: Composer?, p2: Int?) {
        ParentalScreenContent(title, subtitle, key, enabled, onChange, modifier, flags, count, mask, mask2, p1, p2)
    }
}
