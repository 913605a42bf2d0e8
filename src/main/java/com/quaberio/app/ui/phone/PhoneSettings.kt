/*
 * Draws the phone Settings screen: a backdrop, a breadcrumb header, a body chosen by
 * state.settingsSection, and an optional status line at the bottom. Data flows one way. Every
 * composable reads the CatalogUiState it is given and sends user actions back as CatalogViewModel
 * calls, so the screen only changes when the view model publishes new state. The GRID section
 * lists SETTINGS_TILES in a lazy grid, and each tile tap goes through the tile's onActivate. Most
 * other sections sit inside DetailScaffold, which makes them scroll, and wrap their content in the
 * navy SettingsCard. The back arrow first returns to the grid and then leaves to the HOME tab.
 */
package com.quaberio.app.ui.phone

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaberio.app.AppTab
import com.quaberio.app.CatalogUiState
import com.quaberio.app.CatalogViewModel
import com.quaberio.app.SettingsSection
import com.quaberio.app.data.timePattern
import com.quaberio.app.ui.currentUsernameNames
import com.quaberio.app.ui.settings.ParentalControlScreen
import com.quaberio.app.ui.settings.SettingsBreadcrumbHeader
import com.quaberio.app.ui.settings.settingsClock
import com.quaberio.app.ui.settings.SettingsTileBringIntoView
import com.quaberio.app.ui.settings.SettingsTileInset
import com.quaberio.app.ui.settings.SettingsTileNavy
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Settings grid tiles in display order. */
private val SETTINGS_TILES =
    listOf(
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
        SettingsTile(
            section = null,
            label = "Check for Updates",
            icon = Icons.Filled.SystemUpdate,
            action = UpdateTileAction.CHECK_UPDATES,
        ),
    )

internal val settingsAccent @Composable get() = Crimson
private val settingsBg @Composable get() = surf(Color(0xFF000000))

/** Phone Settings screen drawn over the app backdrop. */
@Composable
fun PhoneSettings(state: CatalogUiState, viewModel: CatalogViewModel) {
    // The backdrop wraps the whole screen, so the header, the section body and the status line all
    // draw over the same art and background colour.
    AppBackdrop(state.settings.backgroundArt, Modifier, settingsBg, BackdropArt.MORGUE) {
    Column(Modifier.fillMaxSize()) {
        // A blank section title becomes null through takeIf, so the header gets no section name
        // rather than an empty one.
        SettingsBreadcrumbHeader(
            sectionTitle = sectionTitle(state.settingsSection).takeIf { it.isNotBlank() },
            use24h = state.settings.use24h,
            onBack = {
                if (state.settingsSection == SettingsSection.GRID) {
                    // Back on the grid leaves Settings entirely by switching the app tab to HOME.
                    viewModel.setTab(AppTab.HOME)
                } else {
                    // Back from any open section, including parental control, returns to the grid
                    // rather than leaving Settings.
                    viewModel.setSettingsSection(SettingsSection.GRID)
                }
            },
        )
        // The open section takes the height left above the status message, so that stays visible.
        Column(Modifier.weight(1f)) { when (state.settingsSection) {
            // The grid is not wrapped in DetailScaffold because LazyVerticalGrid scrolls itself. A
            // verticalScroll parent would give it unbounded height.
            SettingsSection.GRID -> SettingsTileGrid(viewModel)
            // Accounts and Cache pass a title to DetailScaffold, so their name also appears above
            // the card inside the scrolling body.
            SettingsSection.ACCOUNTS ->
                DetailScaffold("Accounts") { AccountsSection(state, viewModel) }
            SettingsSection.CACHE ->
                DetailScaffold("Cache") { CacheSection(state, viewModel) }
            // Parental control is not wrapped in DetailScaffold. It takes weight(1f) of the column
            // and manages its own layout, using the phone variant (isTv = false).
            SettingsSection.PARENTAL ->
                ParentalControlScreen(
                    state,
                    viewModel,
                    isTv = false,
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp),
                )
            else -> {
                // The section title is shown by the breadcrumb header.
                DetailScaffold(null) {
                    // This nested when re-checks the same section. EPG and VPN use the phone
                    // composables in this file, and every other section is drawn by
                    // SharedSettingsDetail with tv = false.
                    when (state.settingsSection) {
                        SettingsSection.EPG -> EpgSection(state, viewModel)
                        SettingsSection.VPN -> VpnSection(state, viewModel)
                        else -> SharedSettingsDetail(state.settingsSection, state, viewModel, tv = false)
                    }
                }
            }
        } }
        // The status line is drawn only for non-blank messages. Because the body above is
        // weighted, a long section cannot push it off screen.
        if (state.statusMessage.isNotBlank()) {
            Text(
                state.statusMessage, Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = settingsAccent, fontSize = 13.sp,
            )
        }
    }
    }
}

/**
 * Lists the saved accounts, lets the user switch to or remove one, and offers an add button and
 * the sign-out row.
 */
@Composable
internal fun AccountsSection(state: CatalogUiState, viewModel: CatalogViewModel) {
    val colors = LocalIptvColors.current
    SettingsCard(title = "Accounts") {
        // With no accounts only a hint is shown, but the add button and sign-out row below still
        // render, so the user can add the first account.
        if (state.settings.accounts.isEmpty()) {
            Text("No accounts saved.", color = colors.textMuted)
        }
        // The name lookup is fetched once per composition, outside the loop, and then used for
        // each account's title and subtitle.
        val nameMap = currentUsernameNames()
        state.settings.accounts.forEach { acc ->
            val active = acc.id == state.settings.activeAccountId
            // The first padding sits outside the clip and background, so it acts as a gap between
            // rows. The last padding sits inside them as the row's inner padding. The active
            // account, matched by id against activeAccountId, gets the hover colour.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (active) colors.bgHover else colors.bgElevated)
                    .clickable { viewModel.switchAccount(acc.id) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted text column takes the leftover width, so the "Active" badge and
                // "Remove" link stay at the right edge.
                Column(Modifier.weight(1f)) {
                    Text(nameMap.accountTitle(acc.displayName, acc.username), color = colors.text, fontWeight = FontWeight.SemiBold)
                    Text(nameMap.label(acc.username), color = colors.textMuted, fontSize = 12.sp)
                }
                // The badge appears only for the active account, so at most one row shows it when
                // account ids are unique.
                if (active) Text("Active", color = settingsAccent, fontSize = 12.sp)
                // "Remove" has its own clickable inside the row's clickable. Compose gives the tap
                // to the inner handler, so removing does not also switch to that account.
                Text(
                    "Remove",
                    modifier = Modifier.padding(start = 8.dp).clickable { viewModel.removeAccount(acc.id) },
                    color = colors.danger,
                    fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The button only asks the view model to start adding an account. The new account appears
        // here when it shows up in state.settings.accounts.
        Button(onClick = { viewModel.requestAddAccount() }, colors = ButtonDefaults.buttonColors(containerColor = settingsAccent, contentColor = Color.White)) {
            addAccountButtonContent()
        }
        Spacer(Modifier.height(12.dp))
        SignOutRow(state, viewModel)
    }
}

/**
 * Shows the automatic cache-clear switch with its TTL and a button that clears cached data at
 * once.
 */
@Composable
internal fun CacheSection(state: CatalogUiState, viewModel: CatalogViewModel) {
    val colors = LocalIptvColors.current
    SettingsCard(title = "Cache") {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Automatic clear", color = colors.text, fontWeight = FontWeight.SemiBold)
                // The TTL in hours is read from settings on every composition. For example,
                // cacheTtlHours = 24 shows "(TTL 24h)".
                Text(
                    "Clears on startup when TTL expired, and after EPG refresh (TTL ${state.settings.cacheTtlHours}h).",
                    color = colors.textMuted,
                    fontSize = 12.sp,
                )
            }
            // The switch is controlled. It shows the stored flag and only changes after
            // setAutoClearCache updates state, not on its own.
            Switch(
                checked = state.settings.autoClearCache,
                onCheckedChange = { viewModel.setAutoClearCache(it) },
                colors = SwitchDefaults.colors(checkedThumbColor = Ink, checkedTrackColor = settingsAccent),
            )
        }
        Spacer(Modifier.height(12.dp))
        // The manual clear uses the hover colour rather than the accent, which keeps it visually
        // apart from the accent-coloured action buttons.
        Button(onClick = { viewModel.clearCacheManual() }, colors = ButtonDefaults.buttonColors(containerColor = colors.bgHover, contentColor = colors.text)) {
            cacheButtonContent()
        }
    }
}

/**
 * Shows when the EPG was last updated, how many programme entries are cached, and a refresh
 * button.
 */
@Composable
private fun EpgSection(state: CatalogUiState, viewModel: CatalogViewModel) {
    val colors = LocalIptvColors.current
    // A timestamp of zero or less means no refresh is recorded, which is why "never" is shown
    // below. Any positive value is formatted as epoch milliseconds.
    val lastEpg = state.settings.epgLastUpdatedMs
    SettingsCard(title = "EPG") {
        // The date pattern is "MMM d, yyyy " followed by timePattern for the 12/24-hour setting.
        // The default locale sets the month names.
        Text(
            if (lastEpg <= 0L) "Last updated: never"
            else "Last updated: " +
                SimpleDateFormat("MMM d, yyyy ${timePattern(state.settings.use24h)}", Locale.getDefault()).format(Date(lastEpg)),
            color = colors.text,
        )
        // The count comes from state.epgEntries, which may differ from what the last-updated time
        // suggests.
        Text("${state.epgEntries.size} programme entries cached", Modifier.padding(top = 4.dp), color = colors.textMuted, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        // Refresh is disabled while a download is running, which stops repeat taps, and also while
        // signed out.
        Button(
            onClick = { viewModel.refreshEpg() },
            enabled = !state.epgBusy && state.settings.isSignedIn,
            colors = ButtonDefaults.buttonColors(containerColor = settingsAccent, contentColor = Color.White),
        ) {
            // The label switches to "Downloading…" for the same epgBusy flag that disables the
            // button.
            epgRefreshButtonContent(state)
        }
    }
}

/**
 * Navy rounded card with a bold title above the given content. The accounts, cache, EPG and VPN
 * panels all use it.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    val colors = LocalIptvColors.current
    Column(
        Modifier
            .fillMaxWidth()
            .background(SettingsTileNavy, RoundedCornerShape(8.dp))
            .padding(16.dp),
    ) {
        Text(title, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/**
 * The opt-in is needed for LocalBringIntoViewSpec, an experimental foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SettingsTileGrid(viewModel: CatalogViewModel) {
    // The inset is converted to pixels with the current density because the bring-into-view spec
    // works in pixels.
    val tileMarginPx = with(LocalDensity.current) { SettingsTileInset.toPx() }
    // The spec is rebuilt only when the pixel margin changes, such as after a density change.
    // Otherwise the same instance is kept across recompositions.
    val tileBringIntoView = remember(tileMarginPx) { SettingsTileBringIntoView(tileMarginPx) }
    // Providing the custom spec changes how the grid scrolls when a tile is brought into view,
    // using the same inset as the grid's content padding.
    CompositionLocalProvider(LocalBringIntoViewSpec provides tileBringIntoView) {
        // Adaptive fits as many columns of at least 140dp as it can. For example, 320dp of width
        // with 12dp spacing gives (320+12)/(140+12) = 2 columns, each (320−12)/2 = 154dp wide.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(140.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(SettingsTileInset),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Lazy grid keys must be unique, so no two tiles may share a label. The same label
            // also forms each tile's test tag.
            items(SETTINGS_TILES, key = { it.label }) { tile ->
                SettingsTileItem(tile, viewModel)
            }
        }
    }
}

/** Phone grid tile: icon and label; a tap runs the tile's action or opens its section. */
@Composable
private fun SettingsTileItem(tile: SettingsTile, viewModel: CatalogViewModel) {
    // Clipping comes before the background and clickable, so both the fill and the press ripple
    // follow the rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(SettingsTileNavy)
            .clickable { tile.onActivate(viewModel) }
            .testTag("settings-tile-${tile.label}")
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon has no content description because the label text below already names the tile.
        Icon(tile.icon, contentDescription = null, tint = settingsAccent, modifier = Modifier.size(32.dp))
        Text(tile.label, color = OnArtInk, fontSize = 14.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, maxLines = 2)
        // Action tiles show a live status line beneath the label (e.g. update tile).
        tile.action?.let { UpdateTileSubtitle(it, 11) }
    }
}

/**
 * Label for the add-account button in AccountsSection.
 */
@Composable
private fun addAccountButtonContent() {
    Text("Add account")
}

/**
 * Label for the manual cache-clear button in CacheSection.
 */
@Composable
private fun cacheButtonContent() {
    Text("Clear cached data now")
}

/**
 * Label for the EPG refresh button, which reads the same epgBusy flag that disables it.
 */
@Composable
private fun epgRefreshButtonContent(state: CatalogUiState) {
    Text(if (state.epgBusy) "Downloading…" else "Refresh EPG")
}

/**
 * Shows the VPN note and a "Prefer VPN" switch bound to settings.vpnEnabled.
 */
@Composable
private fun VpnSection(state: CatalogUiState, viewModel: CatalogViewModel) {
    val colors = LocalIptvColors.current
    SettingsCard(title = "VPN") {
        Text(
            "VPN controls live here (not in primary chrome). Connect your system VPN or a supported client for protected playback.",
            color = colors.textMuted,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(12.dp))
        // SpaceBetween pushes the switch to the right edge with the text column on the left.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text("Prefer VPN", color = colors.text, fontWeight = FontWeight.SemiBold)
                // The subtitle reflects the stored flag, so it changes only after setVpnEnabled
                // updates state.
                Text(
                    if (state.settings.vpnEnabled) "Enabled — use VPN when available" else "Disabled",
                    color = colors.textMuted,
                    fontSize = 12.sp,
                )
            }
            // The switch is controlled. It shows vpnEnabled from state and reports each toggle to
            // the view model.
            Switch(
                checked = state.settings.vpnEnabled,
                onCheckedChange = { viewModel.setVpnEnabled(it) },
                colors = SwitchDefaults.colors(checkedThumbColor = Ink, checkedTrackColor = settingsAccent),
            )
        }
    }
}

/**
 * Scrolling wrapper for detail sections. It fills the weighted body, scrolls when content is
 * taller, and puts 12dp between children.
 */
@Composable
private fun DetailScaffold(
    title: String?,
    content: @Composable () -> Unit,
) {
    // fillMaxSize is bounded here by the weighted parent Column, so verticalScroll has a finite
    // viewport. Content beyond it scrolls instead of being cut off.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null title draws nothing, so no spacing is added before the content either.
        if (title != null) {
            Text(title, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        content()
    }
}

/**
 * Header row with a back arrow, a centred "SETTINGS" title, and a clock showing time and date.
 */
@Composable
private fun SettingsHeader(use24h: Boolean, onBack: () -> Unit) {
    // settingsClock returns the time and date strings as a pair in the chosen 12/24-hour style,
    // which are unpacked here.
    val (time, date) = settingsClock(use24h)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Padding sits inside the clickable, so the full 28dp icon area responds to taps while the
        // drawn arrow is inset by 2dp.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier
                .size(28.dp)
                .clickable(onClick = onBack)
                .padding(2.dp),
            tint = OnArtInk,
        )
        Spacer(Modifier.size(8.dp))
        // The weighted title takes the width between the arrow and the clock and centres
        // "SETTINGS" in that space.
        Text(
            "SETTINGS",
            modifier = Modifier.weight(1f),
            color = OnArtInk,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
            textAlign = TextAlign.Center,
        )
        // Time and date are stacked and right-aligned, with the date smaller and slightly faded.
        Column(horizontalAlignment = Alignment.End) {
            Text(time, color = OnArtInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(date, color = OnArtInk.copy(alpha = 0.85f), fontSize = 11.sp)
        }
    }
}
