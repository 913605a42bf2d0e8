package com.quaberio.app.local

/** A play request held while the user is asked whether to resume. */
data class ResumeAsk(val item: LocalItem, val queue: List<LocalItem>, val positionMs: Long, val forceInternal: Boolean)
