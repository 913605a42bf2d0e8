package com.quaberio.app.update

/**
 * Release notes for one version. Optional fields default to null and sections to empty.
 */
data class PatchNotes(
    val versionCode: Int,
    val versionName: String,
    val notes: List<String>,
    val date: String? = null,
    val title: String? = null,
    val subtitle: String? = null,            // may contain the literal "{version}" token
    val sections: List<NoteSection> = emptyList(),
) {
    /** [subtitle] with {version} filled in, or null if the field was absent. */
    fun subtitleFor(version: String): String? = subtitle?.replace("{version}", version)
}
