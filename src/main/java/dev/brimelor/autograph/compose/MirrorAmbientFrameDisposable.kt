/*
 * Disposal result that removes one pushed scope from a ScopeStack and empties the shared handle
 * slot that held it.
 */
package dev.brimelor.autograph.compose

import androidx.compose.runtime.DisposableEffectResult
import dev.brimelor.autograph.context.ScopeHandle
import dev.brimelor.autograph.context.ScopeStack

internal class MirrorAmbientFrameDisposable(
    private val stack: ScopeStack,
    private val pushed: ScopeHandle,
    private val handles: Array<ScopeHandle?>,
) : DisposableEffectResult {
    override fun dispose() {
        stack.remove(pushed)
        // Cleared after the removal so slot 0 stops naming a removed handle.
        handles[0] = null
    }
}
