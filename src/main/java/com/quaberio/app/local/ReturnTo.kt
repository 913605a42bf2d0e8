package com.quaberio.app.local

/** Navigation state to go back to. */
data class ReturnTo(
    val groups: List<String>,
    val show: String,
    val seasonKey: String,
    val origin: Origin? = null,
)
