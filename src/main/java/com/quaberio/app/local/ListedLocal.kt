package com.quaberio.app.local

/** One entry of a folder listing. */
data class ListedLocal(
    val name: String,
    val absolutePath: String,
    /** Directories at this level. */
    val dirs: List<String>,
    val size: Long,
    val modified: Long,
)
