package com.quaberio.app.local

import java.io.File

/** A browsable storage root: the directory plus a user-facing label. */
internal data class StorageRoot(val dir: File, val label: String)
