package com.quaberio.app.ui.local

import java.io.File

/**
 * Steps of the add flow; only Browse carries data, a nullable File.
 */
private sealed interface AddStep {
    data object Access : AddStep
    data class Browse(val dir: File?) : AddStep
    data object Smb : AddStep
    data object Http : AddStep
    data object Menu : AddStep
}
