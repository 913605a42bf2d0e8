/*
 * Runs the add-source dialog as a small state machine and also provides a dialog for changing an
 * SMB source's address. The current AddStep decides both the title and the body. The menu leads
 * either to folder browsing, which is gated on all-files access, or to an SMB form. Access is
 * re-checked after the permission prompt returns and whenever the screen resumes on the Access
 * step. SMB add and address edits finish through view-model callbacks that clear busy, then either
 * close the dialog or show the error. Adding a folder returns its error string directly.
 */
package com.quaberio.app.ui.local

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.LocalSource
import com.quaberio.app.local.StorageAccess
import com.quaberio.app.local.storageBrowseParent
import com.quaberio.app.ui.theme.DangerInk
import java.io.File

/**
 * Steps of the add flow; Browse with a null dir means the list of storage roots rather than a real
 * folder.
 */
private sealed interface AddStep {
    data object Access : AddStep
    data class Browse(val dir: File?) : AddStep
    data object Smb : AddStep
    data object Http : AddStep
    data object Menu : AddStep
}

/** Adding a source: pick a kind, then a device folder (after storage access) or an SMB share. */
@Composable
internal fun AddSourceDialog(vm: LocalMediaViewModel, onDone: () -> Unit) {
    val context = LocalContext.current
    var step by remember { mutableStateOf<AddStep>(AddStep.Menu) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Goes straight to the storage roots when all-files access is already held; otherwise it shows
    // the Access step.
    fun browse() { step = if (StorageAccess.hasAllFilesAccess(context)) AddStep.Browse(null) else AddStep.Access }
    // The result is ignored and access is simply re-checked, so a denial leaves the dialog on
    // Access.
    val askRead = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { browse() }
    // Back from the system's access page: go on to the folders once access is granted.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Rebuilt when the lifecycle or step changes; only an ON_RESUME on the Access step with access
    // now granted moves on, so coming back from settings without granting changes nothing.
    DisposableEffect(lifecycle, step) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME && step == AddStep.Access && StorageAccess.hasAllFilesAccess(context)) browse()
        }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposeEffect(lifecycle, observer)
    }
    var address by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var domain by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Marks busy and clears the old error before the async add; the callback closes the dialog on
    // a null error and otherwise shows the message.
    val addShare = {
        busy = true; error = null
        vm.addSmbShare(address, user, domain, password, name) { err -> busy = false; if (err == null) onDone() else error = err }
    }

    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(when (step) { AddStep.Smb -> "Network share (SMB)"; AddStep.Access -> "Storage access"; is AddStep.Browse -> "Pick a folder"; else -> "Add a source" }) },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (val s = step) {
                    AddStep.Menu -> {
                        ListRow(Icons.Default.Storage, "Device folder", "A folder on this device or a USB drive") { browse() }
                        ListRow(Icons.Default.Folder, "Network share (SMB)", "A shared folder on a PC or NAS") { step = AddStep.Smb }
                    }
                    AddStep.Access -> {
                        Text("To read your media folders the app needs access to all files.")
                        Chip(title = "Allow access") {
                            if (StorageAccess.usesRuntimeRead()) askRead.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                            else StorageAccess.openSettings(context)
                        }
                    }
                    is AddStep.Browse -> {
                        val dir = s.dir
                        // Keyed on dir so the folder list is read once per directory, not on every
                        // recomposition; roots use their labels, and child folders use their
                        // names.
                        val rows = remember(dir) {
                            if (dir == null) vm.storageRoots().map { it.dir to it.label }
                            else StorageAccess.childFolders(dir).map { it to it.name }
                        }
                        Text(dir?.absolutePath ?: "Storage")
                        LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Up is offered only inside a folder; a null parent from
                            // storageBrowseParent becomes Browse(null), which returns to the roots
                            // list.
                            if (dir != null) item {
                                ListRow(Icons.Default.Folder, "..", "Up") {
                                    step = AddStep.Browse(storageBrowseParent(dir.absolutePath)?.let(::File))
                                }
                            }
                            // Rows are keyed by absolute path, which Compose requires to be unique
                            // within the list.
                            items(rows, key = { it.first.absolutePath }) { (f, label) ->
                                ListRow(Icons.Default.Folder, label, "") { step = AddStep.Browse(f) }
                            }
                        }
                        // Only a real folder can be chosen, not the roots list; addFolder answers
                        // synchronously with an error string or null.
                        if (dir != null) Chip(title = "Use this folder") {
                            error = vm.addFolder(dir.absolutePath)
                            if (error == null) onDone()
                        }
                    }
                    AddStep.Smb -> {
                        // The escaped label displays as \\PC\Movies.
                        OutlinedTextField(address, { address = it }, label = { Text("Address, e.g. \\\\PC\\Movies") }, singleLine = true)
                        OutlinedTextField(user, { user = it }, label = { Text("User (blank for guest)") }, singleLine = true)
                        OutlinedTextField(domain, { domain = it }, label = { Text("Domain / workgroup") }, singleLine = true)
                        // The password field's keyboard action submits the share directly.
                        PasswordField("Password", password, { password = it }, { addShare() })
                        OutlinedTextField(name, { name = it }, label = { Text("Name (optional)") }, singleLine = true)
                    }
                    AddStep.Http -> Unit
                }
                // Errors and the busy note show below whichever step is active.
                error?.let { Text(it, color = DangerInk) }
                if (busy) Text("Connecting…")
            }
        },
        confirmButton = {
            if (step == AddStep.Smb) TextButton(onClick = { if (!busy) addShare() }) { Text("Add share") }
        },
        dismissButton = {
            Row {
                // Back returns to the menu from any other step and drops the error; the SMB fields
                // keep their text because they are held separately.
                if (step != AddStep.Menu) TextButton(onClick = { step = AddStep.Menu; error = null }) { Text("Back") }
                TextButton(onClick = onDone) { Text("Cancel") }
            }
        },
    )
}

/** Moves an SMB source to a new address; the share is checked before it is saved. */
@Composable
internal fun EditAddressDialog(src: LocalSource, vm: LocalMediaViewModel, onDone: () -> Unit) {
    // Seeded from the stored location by adding a leading double backslash and flipping slashes,
    // e.g. nas/media becomes \\nas\media; the remember key resets it for a different source.
    var address by remember(src.id) { mutableStateOf("\\\\" + src.location.replace('/', '\\')) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Edit address") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(address, { address = it }, label = { Text("Address") }, singleLine = true)
                error?.let { Text(it, color = DangerInk) }
                if (busy) Text("Connecting…")
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (busy) return@TextButton
                busy = true; error = null
                vm.editAddress(src.id, address) { err -> busy = false; if (err == null) onDone() else error = err }
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel") } },
    )
}
