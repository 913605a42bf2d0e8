package com.quaberio.app.update

import java.io.File

/** State of an update download. */
sealed interface DownloadState {
    data object Idle : DownloadState
    data class Downloading(val progress: Float) : DownloadState
    /**
     * Only this state carries a file, so consumers must reach Ready before using it.
     */
    data class Ready(val file: File) : DownloadState
    /** Blocked until a required permission is granted. */
    data object NeedsPermission : DownloadState
    data class Failed(val message: String) : DownloadState
}
