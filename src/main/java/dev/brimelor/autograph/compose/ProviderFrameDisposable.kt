/*
 * Effect result that, on disposal, removes the pushed scope from the ScopeStack and nulls the
 * holder slot that stored it.
 */
package dev.brimelor.autograph.compose

import androidx.compose.runtime.DisposableEffectResult
import dev.brimelor.autograph.context.ScopeHandle
import dev.brimelor.autograph.context.ScopeStack

internal class ProviderFrameDisposable(
    private val stack: ScopeStack,
    private val pushed: ScopeHandle,
    private val holder: Array<ScopeHandle?>,
) : DisposableEffectResult {
    override fun dispose() {
        stack.remove(pushed)
        // Runs after the removal so the holder stops naming the removed handle.
        holder[0] = null
    }
}
