package dev.brimelor.autograph.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import dev.brimelor.autograph.asJsonObject
import dev.brimelor.autograph.context.ScopeHandle
import dev.brimelor.autograph.context.ScopeStack
import dev.brimelor.autograph.emptyJsonObject

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Overlays string properties onto the tracker supplied by the nearest surrounding [Autograph].
 */
@Composable
public fun AutographScope(vararg properties: Pair<String, String>, content: @Composable () -> Unit) {
  // With duplicate keys, the last pair wins.
  AutographScope(JsonObject(properties.associate { (k, v) -> k to JsonPrimitive(v) }), content)
}

/**
 * Overlays JSON properties onto the tracker supplied by the nearest surrounding [Autograph].
 */
@Composable
public fun AutographScope(
  properties: JsonObject,
  content: @Composable () -> Unit,
) {
  val parent = LocalTracker.current
  // A new tracker is built whenever the parent tracker or the properties change.
  val scoped = remember(parent, properties) {
    // The parent's scope is overlaid by these properties, so the inner key wins: {a:1} plus
    // {a:2,b:3} gives {a:2,b:3}.
    if (parent is ScopedTracker) {
      // Collapse nested providers: one scope map, one tracker.
      ScopedTracker(parent.delegate, JsonObject(parent.scope + properties))
    } else {
      ScopedTracker(parent, properties)
    }
  }
  // The mirror frame gets only this level's properties, not the merged scope.
  MirrorAmbientFrame(LocalScopeStack.current, properties) {
    CompositionLocalProvider(LocalTracker provides scoped, content)
  }
}

/**
 * Pushes a mirror context frame on [stack] for the enclosed subtree.
 *
 * The frame is updated in a `SideEffect`, after composition commits.
 */
@Composable
public fun MirrorAmbientFrame(
  stack: ScopeStack,
  scope: JsonObject = emptyJsonObject,
  screen: String? = null,
  section: String? = null,
  content: @Composable () -> Unit,
) {
  // A one-slot array lets effects and child frames read the handle, which is pushed only after
  // composition, so it is null on the first pass.
  val handles = remember(stack) { arrayOfNulls<ScopeHandle?>(1) }
  val parentHolder = LocalScopeParent.current
  DisposableEffect(stack) {
    val pushed = stack.push()
    handles[0] = pushed
    MirrorAmbientFrameDisposable(stack, pushed, handles)
  }
  SideEffect {
    // Nothing is updated while no frame is pushed; the parent handle is read now, not when this
    // frame composed.
    handles[0]?.let { stack.update(it, scope, screen, section, parentHolder?.get(0)) }
  }
  CompositionLocalProvider(LocalScopeParent provides handles, content)
}

/**
 * Pushes a context frame on [stack] for the enclosed subtree.
 *
 * The frame is active only while its providing composable is RESUMED. Nested
 * providers are linked via [LocalScopeParent].
 *
 * @param content receives this frame's [ProviderOrigin].
 */
@Composable
public fun ProviderFrame(
  stack: ScopeStack,
  content: @Composable (ProviderOrigin) -> Unit,
) {
  val holder = remember(stack) { arrayOfNulls<ScopeHandle?>(1) }
  val enclosing = LocalScopeParent.current
  val hostSurface = if (enclosing == null) {
    rememberHostSurfaceLookup()
  } else {
    // A linked frame resolves through the enclosing frame's handle.
    remember(enclosing) { { enclosing[0] } }
  }
  val origin = remember(holder, hostSurface) { ProviderOrigin(holder, hostSurface) }

  // The frame is pushed already linked to the enclosing provider.
  DisposableEffect(stack) {
    // The enclosing handle is read when the effect runs; it is null if the enclosing frame has not
    // pushed yet.
    val pushed = stack.push(parent = enclosing?.get(0))
    holder[0] = pushed
    ProviderFrameDisposable(stack, pushed, holder)
  }

  val lifecycle = LocalLifecycleOwner.current.lifecycle
  DisposableEffect(stack, lifecycle) {
    // Seeds the active state from the current lifecycle, since the observer reacts only to later
    // events.
    holder[0]?.let { stack.setActive(it, lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    // Only RESUME and PAUSE toggle the frame; it stays inactive after PAUSE through STOP and
    // DESTROY.
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_RESUME -> holder[0]?.let { stack.setActive(it, true) }
        Lifecycle.Event.ON_PAUSE -> holder[0]?.let { stack.setActive(it, false) }
        else -> {}
      }
    }
    lifecycle.addObserver(observer)
    ProviderFrameObserverDisposable(lifecycle, observer)
  }

  // Only a frame without an enclosing provider is kept linked to its host.
  if (enclosing == null) {
    KeepLinkedToHost(stack, origin)
  }

  CompositionLocalProvider(LocalScopeParent provides holder) {
    content(origin)
  }
}

/** The lookup of the host surface on [LocalScopeStack]: its latest active screen frame without a parent. */
@Composable
internal fun rememberHostSurfaceLookup(): () -> ScopeHandle? {
  val stack = LocalScopeStack.current
  // The stack is searched on each call, so the result tracks later pushes and activations.
  return remember(stack) { { stack.lastActive { it.name != null && it.parent == null } } }
}

/** Re-links [origin] to its host surface after each composition. */
@Composable
internal fun KeepLinkedToHost(stack: ScopeStack, origin: ProviderOrigin) {
  SideEffect { origin.link(stack) }
}

/** The frame whose state a composition subtree's pushes link to; null outside frames. */
public val LocalScopeParent: ProvidableCompositionLocal<Array<ScopeHandle?>?> = staticCompositionLocalOf { null }

// Shared stack used when no Autograph host provides one.
private val fallbackScopeStack = ScopeStack()

/**
 * Merges call-site [properties] over [scope]. Call site wins per key.
 */
public fun mergeScope(
  scope: JsonObject,
  properties: Map<String, JsonElement>,
): JsonObject = if (scope.isEmpty()) properties.asJsonObject() else JsonObject(scope + properties)

/**
 * The composition-scoped registry of mirror context frames, shared down the
 * tree by the [Autograph] host.
 */
public val LocalScopeStack: ProvidableCompositionLocal<ScopeStack> = staticCompositionLocalOf { fallbackScopeStack }
