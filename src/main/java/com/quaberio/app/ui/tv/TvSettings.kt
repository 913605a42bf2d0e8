/*
 * Renders the TV settings area: a focusable grid of tiles while the current section is GRID, and
 * otherwise the screen for the chosen section. Everything is driven by CatalogUiState, and changes
 * go back only through CatalogViewModel calls. Picking a tile either sets a new settings section
 * on the view model or, for the update tile, forwards its action; the resulting state change
 * recomposes TvSettings into the matching branch. Parental, accounts, cache, EPG and VPN get
 * dedicated screens, while every other section goes to the shared detail composable with tv =
 * true. Toggles read the current value from state during composition and send its inverse, so the
 * screen holds no settings values of its own.
 */
package com.quaberio.app.ui.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.quaberio.app.AppTab
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.SettingsSection
import com.quaberio.app.data.timePattern
import com.quaberio.app.ui.currentUsernameNames
import com.quaberio.app.ui.settings.ParentalControlScreen
import com.quaberio.app.ui.settings.SettingsBreadcrumbHeader
import com.quaberio.app.ui.settings.settingsClock
import com.quaberio.app.ui.settings.SettingsTileInset
import com.quaberio.app.ui.settings.SettingsTileNavy
import com.quaberio.app.ui.settings.SettingsTileBringIntoView
import com.quaberio.app.ui.settings.SharedSettingsDetail
import com.quaberio.app.ui.settings.SignOutRow
import com.quaberio.app.ui.settings.sectionTitle
import com.quaberio.app.ui.theme.AppBackdrop
import com.quaberio.app.ui.theme.BackdropArt
import com.quaberio.app.ui.theme.LocalIptvColors
import com.quaberio.app.ui.theme.Crimson
import com.quaberio.app.ui.theme.Ink
import com.quaberio.app.ui.theme.OnArtInk
import com.quaberio.app.ui.theme.surf
import com.quaberio.app.ui.update.UpdateTileAction
import com.quaberio.app.ui.update.UpdateTileSubtitle
import com.quaberio.app.util.PerfMode

/**
 * The grid shows these tiles in this order, read row by row. Each label is both the lazy-grid key
 * and part of the test tag, so labels must stay unique, because a repeated key makes the lazy grid
 * throw. A tile needs a section or an action: the last one has no section and carries the
 * check-for-updates action instead.
 */
internal val SETTINGS_TILES = listOf(
    SettingsTile(SettingsSection.GENERAL, "General Settings", Icons.Filled.Settings),
    SettingsTile(SettingsSection.EPG, "EPG", Icons.Filled.Schedule),
    SettingsTile(SettingsSection.STREAM_FORMAT, "Stream Format", Icons.Filled.LiveTv),
    SettingsTile(SettingsSection.TIME_FORMAT, "Time Format", Icons.Filled.AccessTime),
    SettingsTile(SettingsSection.AUTOMATION, "Automation", Icons.Filled.Autorenew),
    SettingsTile(SettingsSection.PARENTAL, "Parental Control", Icons.Filled.VerifiedUser),
    SettingsTile(SettingsSection.PLAYER_SELECTION, "Player Selection", Icons.Filled.PlayCircle),
    SettingsTile(SettingsSection.PLAYER_SETTINGS, "Player Settings", Icons.Filled.Tune),
    SettingsTile(SettingsSection.LAYOUT, "Layout", Icons.Filled.AspectRatio),
    SettingsTile(SettingsSection.EXTERNAL_PLAYERS, "External Players", Icons.AutoMirrored.Filled.OpenInNew),
    SettingsTile(SettingsSection.MULTI_SCREEN, "MULTI-SCREEN", Icons.Filled.Dashboard),
    SettingsTile(SettingsSection.SPEED_TEST, "Speed Test", Icons.Filled.Speed),
    SettingsTile(SettingsSection.VPN, "VPN", Icons.Filled.Security),
    SettingsTile(SettingsSection.SWITCH_DEVICE_MODE, "Switch Device Mode", Icons.Filled.Devices),
    SettingsTile(SettingsSection.ACCOUNTS, "Accounts", Icons.Filled.AccountCircle),
    SettingsTile(SettingsSection.CACHE, "Cache", Icons.Filled.DeleteSweep),
    SettingsTile(SettingsSection.LOCAL_MEDIA, "Local Media", Icons.Filled.Movie),
    SettingsTile(null, "Check for Updates", Icons.Filled.SystemUpdate, UpdateTileAction.CHECK_UPDATES),
)

/**
 * TV settings — tile grid plus per-section detail screens.
 * Focused tiles scroll into view and show an outline.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TvSettings(
    state: CatalogUiState,
    viewModel: CatalogViewModel,
    modifier: Modifier = Modifier,
) {
    // The section stored in state selects which branch below is shown; all navigation here goes
    // through the view model rather than local state.
    val section = state.settingsSection
    val sectionTitle = sectionTitle(section)
    // A blank section title reaches the breadcrumb header as null rather than as an empty or
    // whitespace string.
    val title = sectionTitle.ifBlank { null }
    val use24h = state.settings.use24h
    // Back works in two steps: from any section it returns to the tile grid, and only from the
    // grid does it leave settings by switching the app tab to HOME.
    val toGrid = { if (section == SettingsSection.GRID) viewModel.setTab(AppTab.HOME) else viewModel.setSettingsSection(SettingsSection.GRID) }

    // Opaque backdrop behind the settings screens.
    AppBackdrop(state.settings.backgroundArt, fallback = settingsBg, art = BackdropArt.MORGUE) {
        // The outer padding of 36dp at the sides and 24dp at top and bottom frames the header, the
        // open section and the status line alike.
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(horizontal = 36.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header receives the title, the clock format flag and the two-step back handler
            // built above.
            SettingsBreadcrumbHeader(title, use24h, toGrid)
            Spacer(Modifier.height(16.dp))

            // PARENTAL, ACCOUNTS and CACHE have dedicated screens. Every other section except GRID
            // falls through to the shared detail inside a scrolling column. The open section takes
            // the height left above the status line, so that stays visible.
            Column(Modifier.weight(1f)) { when (section) {
                SettingsSection.GRID -> {
                    // The bring-into-view spec works in pixels, so the dp inset is converted with
                    // the current density; for example, an inset of 10dp gives 20px at density
                    // 2.0.
                    val density = LocalDensity.current
                    val marginPx = with(density) { SettingsTileInset.toPx() }
                    // Remembered against the pixel margin, so the spec object is rebuilt only when
                    // the margin changes, not on every recomposition.
                    val bringTiles = remember(marginPx) { SettingsTileBringIntoView(marginPx) }
                    // A black 2dp outline with 4dp corners. It is passed only as the focused
                    // border, so unfocused tiles show no outline.
                    val tileOutline = Border(
                        border = BorderStroke(2.dp, Color.Black),
                        shape = RoundedCornerShape(4.dp),
                    )
                    // The spec changes how far the grid scrolls when D-pad focus lands on a partly
                    // hidden tile. It is provided only around the grid, so the other branches do
                    // not get it.
                    CompositionLocalProvider(LocalBringIntoViewSpec provides bringTiles) {
                        // Adaptive columns fit as many cells of at least 140dp as the width
                        // allows. With 884dp usable and 12dp gaps, (884 + 12) / (140 + 12) ≈ 5.9,
                        // giving 5 columns that share the leftover width.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(minSize = 140.dp),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = androidx.compose.foundation.layout.PaddingValues(4.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Keying by label makes focus and item state follow a tile rather than
                            // its position in the list.
                            items(SETTINGS_TILES, key = { it.label }) { tile ->
                                val onClick = when {
                                    // An action takes precedence over a section. A tile with
                                    // neither yields null, and the items lambda returns early,
                                    // rendering nothing for that tile.
                                    tile.action != null -> {
                                        { viewModel.onUpdateTileClicked(tile.action) }
                                    }
                                    tile.section != null -> {
                                        { viewModel.setSettingsSection(tile.section) }
                                    }
                                    else -> null
                                } ?: return@items
                                // On focus the container and content colours swap, so the tile
                                // turns light with navy content and gains the black outline.
                                Surface(
                                    onClick = onClick,
                                    shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
                                    colors = ClickableSurfaceDefaults.colors(
                                        containerColor = SettingsTileNavy,
                                        contentColor = OnArtInk,
                                        focusedContainerColor = OnArtInk,
                                        focusedContentColor = SettingsTileNavy,
                                    ),
                                    border = ClickableSurfaceDefaults.border(focusedBorder = tileOutline),
                                    modifier = Modifier
                                        .testTag("settings-tile-${tile.label}"),
                                ) {
                                    // The column fills the tile width so the icon, label and
                                    // subtitle centre horizontally; labels wrap to at most two
                                    // lines.
                                    Column(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(14.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                        verticalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        Icon(tile.icon, contentDescription = null)
                                        Text(tile.label, textAlign = TextAlign.Center, maxLines = 2)
                                        // Action tiles show a live status line beneath the label (e.g.
                                        // update tile).
                                        tile.action?.let { UpdateTileSubtitle(it, 12) }
                                    }
                                }
                            }
                        }
                    }
                }
                // Parental control reuses the shared screen with isTv = true and is weighted to
                // fill the space left in the section column.
                SettingsSection.PARENTAL -> {
                    ParentalControlScreen(
                        state = state,
                        vm = viewModel,
                        isTv = true,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Accounts and Cache have their own TV screens.
                SettingsSection.ACCOUNTS -> {
                    TvAccounts(state, viewModel)
                }
                SettingsSection.CACHE -> {
                    TvCache(state, viewModel)
                }
                // EPG and VPN too.
                SettingsSection.EPG -> {
                    TvEpg(state, viewModel)
                }
                SettingsSection.VPN -> {
                    TvVpn(state, viewModel)
                }
                else -> {
                    // Every section without its own branch, GRID excluded, lands here. The scroll
                    // position is remembered inside this branch, so it is forgotten whenever a
                    // different branch, such as the grid, is shown.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The section is passed on unchanged, so the shared detail decides what
                        // each remaining section shows.
                        SharedSettingsDetail(section, state, viewModel, tv = true)
                    }
                }
            } }

            // The status line is drawn below the weighted section column, so even a long detail
            // list cannot push it off screen. Blank messages hide it entirely.
            if (state.statusMessage.isNotBlank()) {
                Text(
                    state.statusMessage,
                    color = settingsAccent,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        }
    }
}

@Composable
private fun TvSettingsHeader(use24h: Boolean, onBack: () -> Unit) {
    val (time, date) = settingsClock(use24h)
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            onClick = onBack,
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(20.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = Color.Transparent,
                contentColor = OnArtInk,
                focusedContainerColor = SettingsTileNavy,
                focusedContentColor = OnArtInk,
            ),
        ) { Text("Back", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
        Text(
            "SETTINGS",
            modifier = Modifier.weight(1f),
            color = OnArtInk,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
            textAlign = TextAlign.Center,
        )
        Column(horizontalAlignment = Alignment.End) {
            Text(time, color = OnArtInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(date, color = OnArtInk.copy(alpha = 0.85f), fontSize = 13.sp)
        }
    }
}

/**
 * Lists each saved account as a focusable row that switches to it on click, followed by an
 * add-account button and the shared sign-out row. With no saved accounts, only those last two
 * appear.
 */
@Composable
private fun TvAccounts(state: CatalogUiState, viewModel: CatalogViewModel) {
    val colors = LocalIptvColors.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Accounts", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        // The name helper is fetched once per composition and reused for every account's title and
        // username label.
        val names = currentUsernameNames()
        state.settings.accounts.forEach { acc ->
            val title = names.accountTitle(acc.displayName, acc.username)
            // The label is derived from the username alone, while the title combines display name
            // and username; the two are compared below.
            val user = names.label(acc.username)
            // Clicking a row only asks the view model to switch to that account id; the Active
            // marker moves once the new activeAccountId comes back in state.
            Surface(
                onClick = { viewModel.switchAccount(acc.id) },
                shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = SettingsTileNavy,
                    contentColor = Ink,
                    focusedContainerColor = surf(Color(0xFF3D1518)),
                    focusedContentColor = Ink,
                ),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Identical text is not repeated. When title and label match, only one is shown;
                // otherwise a title Den with label den01 reads "Den (den01)".
                val heroName = if (title == user) title else "$title ($user)"
                // Only the account whose id equals activeAccountId gets the suffix, for example
                // "Den (den01) · Active".
                val active = if (acc.id == state.settings.activeAccountId) " · Active" else ""
                Text(heroName + active, modifier = Modifier.padding(16.dp))
            }
        }
        // Only asks the view model to start adding an account; nothing is created on this screen.
        Surface(
            onClick = viewModel::requestAddAccount,
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = settingsAccent,
                contentColor = Color.White,
                focusedContainerColor = Color(0xFFEDE6DA),
                focusedContentColor = Color.Black,
            ),
        ) { Text("Add account", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) }
        SignOutRow(state, viewModel)
    }
}

/**
 * Holds three controls: an automatic-clear toggle, a performance-mode cycler and a manual clear
 * button. Each reads its current value from settings and writes through the view model.
 */
@Composable
private fun TvCache(state: CatalogUiState, viewModel: CatalogViewModel) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Cache", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        // The click sends the inverse of the value read at composition, and the ON/OFF label
        // updates when the new state arrives.
        val auto = state.settings.autoClearCache
        Surface(
            onClick = { viewModel.setAutoClearCache(!auto) },
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = SettingsTileNavy,
                contentColor = Ink,
                focusedContainerColor = surf(Color(0xFF3D1518)),
                focusedContentColor = Ink,
            ),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (auto) "Automatic clear: ON" else "Automatic clear: OFF", modifier = Modifier.padding(16.dp)) }
        // Performance mode cycles AUTO → ON → OFF.
        val mode = state.settings.performanceMode
        val ctx = LocalContext.current
        // remember has no keys, so detection runs once while this screen stays composed. Its
        // result feeds only the AUTO label, never the stored mode.
        val autoOn = remember { PerfMode.autoDetect(ctx) }
        // (mode + 1) % 3 wraps the stored value; for example, 2 becomes 0, so repeated presses
        // loop through three values in a fixed order.
        Surface(
            onClick = { viewModel.setPerformanceMode((mode + 1) % 3) },
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = SettingsTileNavy,
                contentColor = Ink,
                focusedContainerColor = surf(Color(0xFF3D1518)),
                focusedContentColor = Ink,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("perf-mode-toggle"),
        ) {
            Column(Modifier.padding(16.dp)) {
                // Only ON and OFF get their own labels. Any other stored value is shown as AUTO,
                // together with what the device check decided.
                Text(
                    when (mode) {
                        PerfMode.ON -> "Performance mode: ON"
                        PerfMode.OFF -> "Performance mode: OFF"
                        else -> "Performance mode: AUTO (${if (autoOn) "on" else "off"} for this device)"
                    },
                )
                Text(
                    "Smoother scrolling on Fire TV Sticks and slower boxes: no glow effects, no rotating art, lighter images. " +
                        "Video changes apply when the player restarts; image changes on next launch.",
                    color = Ink.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                )
            }
        }
        // Manual clearing is independent of the automatic setting above and is requested on every
        // press.
        Surface(
            onClick = viewModel::clearCacheManual,
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = settingsAccent,
                contentColor = Color.White,
                focusedContainerColor = Color(0xFFEDE6DA),
                focusedContentColor = Color.Black,
            ),
        ) { Text("Clear cached data now", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) }
    }
}

/**
 * Shows when the guide was last fetched and offers a button to fetch it again; while a download
 * runs, the button is disabled and relabelled.
 */
@Composable
private fun TvEpg(state: CatalogUiState, viewModel: CatalogViewModel) {
    val last = state.settings.epgLastUpdatedMs
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("EPG", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        // A timestamp of zero or below means the guide was never fetched. Otherwise the epoch
        // milliseconds are formatted in the device locale as month and day, for example "Mar 5, ",
        // followed by the time pattern matching the 12/24-hour setting.
        val lastText = if (last <= 0) {
            "Last updated: never"
        } else {
            "Last updated: " + java.text.SimpleDateFormat(
                "MMM d, " + timePattern(state.settings.use24h),
                java.util.Locale.getDefault(),
            ).format(java.util.Date(last))
        }
        Text(lastText, color = Ink)
        // enabled follows epgBusy, so this button cannot request a second refresh while one is
        // still running.
        Surface(
            onClick = { viewModel.refreshEpg() },
            enabled = !state.epgBusy,
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = settingsAccent,
                contentColor = Color.White,
                focusedContainerColor = Color(0xFFEDE6DA),
                focusedContentColor = Color.Black,
            ),
        ) { Text(if (state.epgBusy) "Downloading…" else "Download / refresh EPG", modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) }
    }
}

/**
 * A single toggle for the prefer-VPN setting, using the same read-and-invert pattern as the cache
 * toggle.
 */
@Composable
private fun TvVpn(state: CatalogUiState, viewModel: CatalogViewModel) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("VPN", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "VPN lives under Settings only. Toggle prefer-VPN for protected playback when a VPN is available.",
            color = Ink.copy(alpha = 0.7f),
        )
        // The value is read during composition; the click sends its inverse to the view model and
        // the label follows the returned state.
        val on = state.settings.vpnEnabled
        Surface(
            onClick = { viewModel.setVpnEnabled(!on) },
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = SettingsTileNavy,
                contentColor = Ink,
                focusedContainerColor = surf(Color(0xFF3D1518)),
                focusedContentColor = Ink,
            ),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (on) "Prefer VPN: ON" else "Prefer VPN: OFF", modifier = Modifier.padding(16.dp)) }
    }
}

/**
 * This getter is composable, so it can only be read during composition. It resolves to Crimson,
 * which colours the status line and the filled action buttons.
 */
internal val settingsAccent: Color @Composable get() = Crimson
/** Settings backdrop colour. */
private val settingsBg: Color @Composable get() = surf(Color(0xFF000000))
