package com.quaberio.app.local

/** The tab a page was opened from and the key of the card to re-focus on return. */
data class Origin(
    val tab: LocalTab,
    val focusKey: String,
)
