/*
 * Disposal result that detaches a LifecycleEventObserver from its Lifecycle, so the observer gets
 * no further lifecycle events once the effect is disposed.
 */
package dev.brimelor.autograph.compose

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ProviderFrameObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
