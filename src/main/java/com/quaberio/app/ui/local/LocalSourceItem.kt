package com.quaberio.app.ui.local

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Storage
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.local.LocalSource
import com.quaberio.app.local.SourceType

// List item content for a registered source: a summary row plus an Edit chip (SMB sources only) and a Remove chip.
internal class LocalSourceItem(private val list: List<LocalSource>, private val vm: LocalMediaViewModel, private val editing: MutableState<LocalSource?>) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(items: LazyItemScope, index: Int) {
        val src = list[index]
        val shown = when (src.type) {
            // Keeps the part after the volume colon of the decoded tree id, e.g. "primary%3AMusic"
            // becomes "Music"; an id with no colon or nothing after it shows "Drive root".
            SourceType.SAF -> Uri.decode(src.location.substringAfterLast("/tree/")).substringAfter(':', "").ifBlank { "Drive root" }
            SourceType.FILE -> src.location
            // Shows a UNC-style path, e.g. "host/share" with no user becomes "\\host\share
            // (guest)".
            SourceType.SMB -> "\\\\" + src.location.replace('/', '\\') + if (src.smbUser.isNotBlank()) "  (${src.smbUser})" else "  (guest)"
            SourceType.HTTP -> src.location
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the summary take the leftover width so the chips keep their size.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                ListRow(
                    if (src.type != SourceType.SMB && src.type != SourceType.HTTP) Icons.Default.Storage else Icons.Default.Language,
                    src.name, "${src.type.label} · ${src.library.label} · $shown", null,
                    remember { SourceRowTap },
                )
            }
            Spacer(Modifier.width(10.dp))
            if (src.type == SourceType.SMB) {
                Chip(title = "Edit address", onClick = remember(src) { EditSourceAction(src, editing) })
                Spacer(Modifier.width(6.dp))
            }
            // Keyed on vm and src so Remove always targets the source now shown at this index.
            Chip(title = "Remove", onClick = remember(vm, src) { RemoveSourceAction(vm, src) })
        }
    }
}
