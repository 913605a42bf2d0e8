package com.quaberio.app

import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quaberio.app.data.AppTheme
import com.quaberio.app.local.LocalUiState
import com.quaberio.app.ui.LiveBackNav
import com.quaberio.app.ui.SignInScreen
import com.quaberio.app.ui.home.HomeScreen
import com.quaberio.app.ui.home.SearchScreen
import com.quaberio.app.ui.intro.IntroScreen
import com.quaberio.app.ui.theme.BackdropArt
import com.quaberio.app.ui.theme.BackdropHost
import com.quaberio.app.ui.theme.IptvTheme
import com.quaberio.app.local.LocalMediaViewModel
import com.quaberio.app.ui.local.LocalMediaScreen
import com.quaberio.app.ui.local.LocalOverlays
import com.quaberio.app.ui.local.LocalPlayerScreen
import com.quaberio.app.ui.phone.PhoneLiveScreen
import com.quaberio.app.ui.phone.PhoneSettings
import com.quaberio.app.ui.player.LiveFullscreenPlayer
import com.quaberio.app.ui.player.MultiViewScreen
import com.quaberio.app.ui.tv.TvLiveScreen
import com.quaberio.app.ui.vod.VodScreen
import com.quaberio.app.ui.tv.TvSettings
import com.quaberio.app.ui.update.UpdateOverlays

/**
 * The app's root: theme and backdrop, the intro while it plays, the sign-in screen while no account
 * is signed in, then the screen of the current tab, with Back stepping out of a tab towards Home and
 * asking before it leaves the app when the settings say so.
 */
@Composable
internal fun MainContent(
    ambilight: Boolean,
    minimal: Boolean,
    ui: CatalogUiState,
    isTv: Boolean,
    activity: MainActivity,
    intro: MutableIntState,
    localUi: LocalUiState,
) {
    // The activity-scoped instance, the same one MainActivity holds.
    val vm: CatalogViewModel = viewModel(viewModelStoreOwner = activity)
    val localVm: LocalMediaViewModel = viewModel(viewModelStoreOwner = activity)
    var confirmExit by remember { mutableStateOf(false) }
    val introDone = intro.intValue != 0
    // Back on "Add account" returns to the app while an account is still signed in.
    BackHandler(enabled = introDone && ui.needsSignIn && ui.settings.isSignedIn) { vm.cancelSignIn() }
    BackHandler(enabled = introDone && !ui.needsSignIn) {
        when {
            ui.tab == AppTab.LIVE && !ui.fullscreen -> LiveBackNav.onBack(
                SystemClock.uptimeMillis(),
                hint = { Toast.makeText(activity, LiveBackNav.HINT, Toast.LENGTH_SHORT).show() },
                goHome = { vm.setTab(AppTab.HOME) },
            )
            // Inside a settings section, Back returns to the settings tiles first.
            ui.tab == AppTab.SETTINGS && ui.settingsSection != SettingsSection.GRID -> vm.setSettingsSection(SettingsSection.GRID)
            ui.tab == AppTab.SERIES && ui.seriesId != null -> vm.closeSeries()
            ui.tab != AppTab.HOME -> vm.setTab(AppTab.HOME)
            ui.settings.confirmExit -> confirmExit = true
            else -> activity.finish()
        }
    }
    IptvTheme(glass = ambilight, squad = ui.settings.theme == AppTheme.SQUAD, minimal = minimal) {
        val art = when (ui.tab) {
            AppTab.HOME -> BackdropArt.ARMY_HOME
            AppTab.SETTINGS -> BackdropArt.MORGUE
            else -> BackdropArt.ARMY
        }
        BackdropHost(enabled = ambilight, art = art) {
            when {
                !introDone -> IntroScreen(isTv, onFinished = { intro.intValue = 2 })
                ui.needsSignIn -> SignInScreen(ui, vm, isTv)
                // The players cover every tab: multi-view first, then fullscreen, then a local title.
                ui.multiScreen -> MultiViewScreen(ui, vm, isTv, onChrome = activity::applySystemChrome)
                ui.fullscreen -> LiveFullscreenPlayer(ui, vm, isTv, onChrome = activity::applySystemChrome)
                localUi.playing != null -> LocalPlayerScreen(
                    localUi.playing, false, localVm, ui.settings, {},
                    { localVm.closePlayer(); vm.setTab(AppTab.HOME) },
                    { localVm.closePlayer(); vm.setTab(AppTab.SETTINGS) },
                    {}, { localVm.closePlayer() },
                )
                else -> when (ui.tab) {
                    AppTab.HOME -> HomeScreen(ui, vm, isTv)
                    AppTab.LIVE -> if (isTv) TvLiveScreen(ui, vm, minimal = minimal) else PhoneLiveScreen(ui, vm)
                    AppTab.MOVIES, AppTab.SERIES -> VodScreen(ui, vm, isTv)
                    AppTab.SEARCH -> SearchScreen(ui, vm, isTv)
                    AppTab.SETTINGS -> if (isTv) TvSettings(ui, vm) else PhoneSettings(ui, vm)
                    AppTab.LOCAL -> LocalMediaScreen(localUi, localVm, isTv)
                }
            }
            // Title info, the resume prompt and the local events, over whichever tab opened them.
            if (introDone && !ui.needsSignIn) LocalOverlays(localUi, localVm, isTv)
        }
        // Update dialogs and the required-update lock sit on top of every screen.
        UpdateOverlays(isTv)
        if (confirmExit) {
            AlertDialog(
                onDismissRequest = { confirmExit = false },
                title = { Text("Exit the app?") },
                confirmButton = { TextButton(onClick = { confirmExit = false; activity.finish() }) { Text("Exit") } },
                dismissButton = { TextButton(onClick = { confirmExit = false }) { Text("Cancel") } },
            )
        }
    }
}
