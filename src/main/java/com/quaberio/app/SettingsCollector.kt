/*
 * Applies each settings emission to the view model, handling volume boost and boot autostart
 * before the UI state. A pending theme masks the stored theme until settings report that same
 * theme, which clears it. PIN loading and hydration run only while the UI is not yet hydrated.
 */
package com.quaberio.app

import com.quaberio.app.data.AppSettings
import com.quaberio.app.data.VolumeBoost
import com.quaberio.app.work.BootReceiver

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SettingsCollector(private val viewModel: CatalogViewModel) : FlowCollector<AppSettings> {
    override suspend fun emit(settings: AppSettings) {
        // Apply boost
        VolumeBoost.apply(settings.volumeBoostPercent)

        // Read once up front, so both hydration checks agree within this emission.
        val wasHydrated = viewModel._ui.value.hydrated
        val signedIn = settings.isSignedIn

        // Mirror the boot-autostart preference to the BootReceiver.
        BootReceiver.mirror(viewModel.getApplication(), settings.autoStartOnBoot)

        val themePending = viewModel.themePending
        if (themePending != null && settings.theme == themePending) {
            viewModel.themePending = null
        }

        // One-time PIN hydration on first emission
        if (!wasHydrated) {
            viewModel.loadPinState(settings)
        }

        // Update ui state, keeping a pending theme until the settings catch up
        viewModel._ui.update { current ->
            val safeSettings = if (themePending != null && settings.theme != themePending) {
                settings.copy(theme = themePending)
            } else {
                settings
            }
            current.copy(
                settings = safeSettings,
                needsSignIn = !signedIn
            )
        }

        if (!wasHydrated) {
            // Receives the raw settings, not the theme-masked copy.
            viewModel.hydrateFromSettings(settings)
        }
    }
}
