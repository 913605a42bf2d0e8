package com.quaberio.app.ui.local

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Removes the lifecycle observer when the effect leaves composition.
internal class ObserverDisposer(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, detaching the observer.
     */
    override fun dispose() = lifecycle.removeObserver(observer)
}
