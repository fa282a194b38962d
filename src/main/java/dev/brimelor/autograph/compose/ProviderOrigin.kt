package dev.brimelor.autograph.compose

import dev.brimelor.autograph.context.AmbientContext
import dev.brimelor.autograph.context.ScopeHandle
import dev.brimelor.autograph.context.ScopeStack

/**
 * Links a provider's scope to its host surface on the shared [ScopeStack].
 * [root] holds the provider's scope handle once pushed; [hostSurface]
 * supplies the surface it is parented under.
 */
public class ProviderOrigin(
    private val root: Array<ScopeHandle?>,
    private val hostSurface: () -> ScopeHandle?,
) {
    /**
     * Parents the provider's scope under the current host surface and returns
     * that surface, or `null` when no provider scope has been pushed.
     */
    fun link(stack: ScopeStack): ScopeHandle? {
        val handle = root[0] ?: return null
        // The host is read on every call, so the parent follows the current surface. A null host
        // is passed on as the parent.
        val host = hostSurface()
        stack.update(handle, parent = host)
        return host
    }

    /**
     * Resolves the ambient context for the provider's scope after linking it,
     * falling back to the stack's current context when no scope is pushed.
     */
    fun resolve(stack: ScopeStack): AmbientContext {
        // With nothing pushed, this falls back to the stack's current context instead of failing.
        val handle = root[0] ?: return stack.current()
        // Linking first makes the returned context reflect the current host surface.
        link(stack)
        return stack.current(handle)
    }
}
