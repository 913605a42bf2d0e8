/*
 * Renders a search screen that lists two result groups in one scrolling list: matches already held
 * in the catalog state, and titles from the local media library filtered here by the trimmed
 * query. Typing goes to CatalogViewModel.setSearchQuery and comes back through state.searchQuery,
 * so the field and both lists follow the view model's state rather than local text state. Tapping
 * a catalog row opens a series or starts video playback through CatalogViewModel, while a library
 * row calls preparePlayback on the LocalMediaViewModel. Hit draws each row and Section draws each
 * group header.
 */
package com.quaberio.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.data.ContentKind
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.ui.theme.Crimson
import com.quaberio.app.ui.theme.glassy
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.screenBg
import com.quaberio.app.ui.theme.surf
import com.quaberio.app.ui.uniqueItems
import com.quaberio.app.util.uniqueKeys

/**
 * Searches the provider results held in [CatalogUiState] and the local library.
 * The query field takes focus when the screen opens.
 */
@Composable
fun SearchScreen(
    state: CatalogUiState,
    viewModel: CatalogViewModel,
    isTv: Boolean
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the library
    // data is whatever that owner already holds rather than a fresh copy per search.
    val local: LocalMediaViewModel = viewModel()
    val localUi by local.ui.collectAsState()
    val focus = remember { FocusRequester() }
    // Keyed on Unit, the effect runs once when the screen enters composition, and runCatching
    // keeps a failed focus request from escaping the coroutine.
    LaunchedEffect(Unit) {
        // Open with the query field focused.
        runCatching { focus.requestFocus() }
    }

    // The field still shows the untrimmed text, but matching uses the trimmed form, so "  ab "
    // counts as the two-character query "ab".
    val q = state.searchQuery.trim()
    // Local matches need at least two characters and are capped at 60.
    val localHits = remember(q, localUi.items) {
        if (q.length < 2) emptyList()
        else localUi.items.filter {
            // The == true test turns a null show into false, so items without a show are matched
            // on title and file name alone.
            it.title.contains(q, true) || it.fileName.contains(q, true) ||
                (it.show?.contains(q, true) == true)
        }.take(60)
    }
    // Catalog results are taken as the view model supplies them, with no length check here, so a
    // one-character query can still list them.
    val hits = state.searchResults

    Column(
        Modifier.fillMaxSize().background(screenBg(surf(Color(0xFF0A0909)))).padding(
            horizontal = if (isTv) 48.dp else 14.dp,
            vertical = if (isTv) 26.dp else 10.dp
        )
    ) {
        Text("Master Search", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.size(10.dp))
        OutlinedTextField(
            value = state.searchQuery,
            onValueChange = viewModel::setSearchQuery,
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            placeholder = { Text("Type with remote dictation / keyboard…") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Ink, unfocusedTextColor = Ink,
                focusedBorderColor = Crimson, unfocusedBorderColor = Ink.copy(alpha = 0.3f)
            )
        )
        Spacer(Modifier.size(12.dp))

        // The empty message waits for a two-character query, so a blank or one-letter field shows
        // nothing instead of "No results".
        if (q.length >= 2 && hits.isEmpty() && localHits.isEmpty()) {
            Text("No results for \"$q\"", color = Ink.copy(alpha = 0.6f))
        }

        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (hits.isNotEmpty()) {
                item { Section("PROVIDER MATCHES (${hits.size})") }
            }
            // The "c" prefix here and "l" for library rows keep the two groups' keys apart, since
            // LazyColumn needs every key in the list to be unique; id 42 gives "c42".
            val hitKeys = uniqueKeys(hits) { "c${it.id}" }
            // hitKeys is read by row index, so it must hold one key per entry of hits.
            items(hits.size, key = { hitKeys[it] }) { i ->
                val hit = hits[i]
                val icon = if (hit.kind == ContentKind.SERIES) Icons.AutoMirrored.Filled.LibraryBooks else Icons.Default.Movie
                // A blank logo gives no image URL, so the row falls back to the kind icon.
                val logoUrl = hit.logo?.takeIf { it.isNotBlank() }
                Hit(
                    icon = icon,
                    logo = logoUrl,
                    title = "${i + 1}. ${hit.name}",
                    subtitle = hit.category.ifBlank { hit.kind.name.lowercase() },
                    onClick = {
                        if (hit.kind == ContentKind.SERIES) viewModel.openSeries(hit.id)
                        else viewModel.playVod(hit.id, title = hit.name, icon = hit.logo)
                    }
                )
            }
            if (localHits.isNotEmpty()) {
                item { Section("IN YOUR LIBRARY (${localHits.size})") }
            }
            uniqueItems(localHits, id = { "l${it.uri}" }) { item ->
                Hit(
                    icon = Icons.Default.Movie,
                    logo = null,
                    title = item.show ?: item.title,
                    subtitle = "${item.kind.name.lowercase()}  ${item.year ?: ""}",
                    onClick = { local.preparePlayback(item) }
                )
            }
        }
    }
}

@Composable
private fun Hit(icon: ImageVector, logo: String?, title: String, subtitle: String, onClick: () -> Unit) {
    // Tracks focus so the row under a TV remote gets the Crimson border and darker background.
    var focused by remember { mutableStateOf(false) }
    val rShape = RoundedCornerShape(10.dp)
    // onFocusChanged sits before clickable so it observes the focus target clickable adds; clip
    // comes before clickable so the press ripple stays inside the rounded shape, and padding is
    // last so the whole padded row is tappable.
    Row(
        Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused }
            .border(if (focused) 2.dp else 0.dp, if (focused) Crimson else Color.Transparent, rShape)
            .clip(rShape)
            .background(if (focused) glassy(surf(Color(0xFF3D1518)), 0.8f) else surf(Color(0xFF1E1B1C)).copy(alpha = 0.6f))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
            // Library rows pass a null logo, so they always show the kind icon here.
            if (!logo.isNullOrBlank()) {
                AsyncImage(model = logo, contentDescription = null, modifier = Modifier.size(40.dp))
            } else {
                Icon(imageVector = icon, contentDescription = null, tint = Crimson)
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column only the width left after the icon and spacer, so long
        // titles ellipsize instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = Ink.copy(alpha = 0.55f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun Section(title: String) {
    // Section headers in Crimson, with extra top padding, set each group apart from the rows above
    // it.
    Text(title, modifier = Modifier.padding(top = 8.dp, bottom = 2.dp), color = Crimson, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}
