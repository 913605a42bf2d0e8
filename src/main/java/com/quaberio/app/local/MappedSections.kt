package com.quaberio.app.local

/** MappedSections -- whether music and photo sections are mapped. */
data class MappedSections(val music: Boolean, val photos: Boolean)
