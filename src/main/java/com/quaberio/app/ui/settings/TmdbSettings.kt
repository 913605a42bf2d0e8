/*
 * Builds the settings card that switches movie-info lookups on or off and stores a user-supplied
 * key or token. Local toggle and key state are seeded from the shared Tmdb object and reseeded
 * whenever its version flow changes. Saving, testing and refreshing all go back through Tmdb with
 * the current owner scope, and each result is written into one shared status line shown under the
 * buttons.
 */
package com.quaberio.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.local.Tmdb
import com.quaberio.app.local.TmdbAuth
import com.quaberio.app.ui.local.PasswordField
import com.quaberio.app.ui.theme.Ink
import kotlinx.coroutines.launch

/**
 * Settings card: turn TMDB on/off and enter your own API key (v3) or read
 * access token. The status line reports the result of saving or testing the key.
 */
@Composable
fun TmdbSettingsCard(isTv: Boolean) {
    val context = LocalContext.current
    // Initialises Tmdb once, when the card first enters composition, so later recompositions do
    // not repeat it.
    remember { Tmdb.init(context) }
    val scope = rememberCoroutineScope()
    val ver by Tmdb.version.collectAsState()
    val owner = Tmdb.currentScope()

    // Keying on ver resets these values whenever Tmdb publishes a new version, so a change made
    // elsewhere replaces what the fields show, including any unsaved typing.
    var enabled by remember(ver) { mutableStateOf(Tmdb.enabled()) }
    var keyText by remember(ver) { mutableStateOf(Tmdb.key()) }
    // Not keyed on ver, so the last message stays visible across version changes.
    var status by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.testTag("tmdbSettings"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionCard(
            title = "Movie info (TMDB)",
            subtitle = "Adds posters, plot, cast and ratings to your Local Media titles. Your own folder art always wins.",
        ) {
            ToggleRow(
                title = "Movie info",
                value = if (enabled) "On" else "Off",
                checked = enabled,
                onCheckedChange = { on -> enabled = on; Tmdb.setEnabled(on, owner) },
            )
            Text("API key", color = Ink, fontSize = 14.sp)
            PasswordField(
                label = "Paste your TMDB API key (v3) or read access token",
                value = keyText,
                onChange = { keyText = it.trim() },
                onDone = {
                    status = if (Tmdb.setKey(keyText, owner)) {
                        if (keyText.isBlank()) "Manual key removed" else "Key saved"
                    } else {
                        "Could not securely save key"
                    }
                },
            )
            Text(
                "Get a free key at themoviedb.org → Settings → API. Manual keys stay on this account and device.",
                color = Ink.copy(alpha = 0.6f), fontSize = 12.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ActionButton("Test key") {
                    when {
                        // The cheap checks run first, so an empty or malformed key never reaches
                        // the network test.
                        keyText.isBlank() -> status = "Paste a key first"
                        !TmdbAuth.looksValid(keyText) -> status = "That doesn't look like a TMDB key or token"
                        else -> {
                            status = "Testing…"
                            // The coroutine belongs to the card's composition scope and is
                            // cancelled if the card leaves the screen before the test finishes.
                            scope.launch {
                                val result = Tmdb.testKey(keyText)
                                // testKey has three outcomes: true means accepted, false means
                                // rejected and null means unreachable. Only an accepted key is
                                // saved.
                                status = when (result) {
                                    true -> if (Tmdb.setKey(keyText, owner)) {
                                        "Key works ✓ Saved on this device"
                                    } else {
                                        "Could not securely save key"
                                    }
                                    false -> "TMDB rejected that key"
                                    null -> "Couldn't reach TMDB. Check the internet and try again."
                                }
                            }
                        }
                    }
                }
                ActionButton("Refresh all info", isTv = false) {
                    scope.launch {
                        Tmdb.refreshAll()
                        // Set only after refreshAll returns, so the message confirms that the
                        // clear has finished.
                        status = "Info cleared. It reloads as you browse."
                    }
                }
            }
            // The status line appears only once some action has set a message.
            status?.let {
                Text(it, color = Ink.copy(alpha = 0.8f), fontSize = 13.sp,
                    modifier = Modifier.testTag("tmdbStatus"))
            }
        }
        Text(
            "This product uses the TMDB API but is not endorsed or certified by TMDB.",
            color = Ink.copy(alpha = 0.5f), fontSize = 11.sp,
        )
    }
}
