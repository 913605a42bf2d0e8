package com.quaberio.app.update

/** UI state for the in-app update flow and the patch-notes dialog. */
data class UpdateUiState(
    val currentCode: Int = 0,
    val currentName: String = "",
    /** Whether the installed build is a beta. */
    val beta: Boolean = false,
    /** Latest release from the manifest, regardless of whether it is actually newer. */
    val manifest: UpdateManifest? = null,
    val dialogOpen: Boolean = false,
    /** Set when the last update check failed. */
    val lastCheckFailed: Boolean = false,
    val download: DownloadState = DownloadState.Idle,
    val checking: Boolean = false,
    /** True when the patch-notes dialog should be shown. */
    val showPatchNotes: Boolean = false,
    /** Build whose notes the patch-notes dialog shows, if any. */
    val notesVersion: Int? = null,
    /** Patch notes, newest first. */
    val notes: List<PatchNotes> = emptyList(),
) {
    /**
     * With no manifest, this is false.
     */
    val updateAvailable: Boolean
        get() = manifest?.isNewerThan(currentCode) ?: false

    val updateRequired: Boolean
        get() = manifest?.isRequiredFor(currentCode) ?: false

    /** The note for [code] (the current build when null), else the first one at or below it,
     *  else the first note. */
    fun notesFor(code: Int?): PatchNotes? {
        // Notes are newest first, so the at-or-below fallback picks the newest build not above
        // [wanted].
        val wanted = code ?: currentCode
        return notes.firstOrNull { it.versionCode == wanted }
            ?: notes.firstOrNull { it.versionCode <= wanted }
            ?: notes.firstOrNull()
    }
}
