/*
 * Tests how ScopeStack resolves ambient context in three ways: nested mirror frames pushed from
 * composition, a provider frame that is expected to count only while its lifecycle is resumed, and
 * direct push, update, remove and setActive calls. Each check reads stack.current(). That value
 * comes from the most recently pushed active frame merged through its parent chain.
 */
@file:OptIn(ExperimentalTestApi::class)

package dev.brimelor.autograph.compose

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.brimelor.autograph.context.AmbientContext
import dev.brimelor.autograph.context.ScopeStack
import dev.brimelor.autograph.emptyJsonObject
import kotlin.test.Test
import kotlin.test.assertEquals

class ContextTest {
    @Test
    fun nestedMirrorFramesResolveInnerFirstAndUnwind() = runComposeUiTest {
        val stack = ScopeStack()
        var inner by mutableStateOf(true)
        setContent {
            MirrorAmbientFrame(stack, json("app" to "demo", "tab" to "outer"), "home", "top") {
                if (inner) MirrorAmbientFrame(stack, json("tab" to "inner"), "detail", "list") {}
            }
        }
        runOnIdle {
            // The inner "tab" overrides the outer one, while "app" comes only from the outer
            // frame. This is expected only if the inner frame has the outer frame as its parent.
            assertEquals(AmbientContext(json("app" to "demo", "tab" to "inner"), "detail", "list"), stack.current())
        }
        // Dropping the inner frame from composition should take it off the stack, so current()
        // falls back to the outer frame.
        inner = false
        runOnIdle { assertEquals(AmbientContext(json("app" to "demo", "tab" to "outer"), "home", "top"), stack.current()) }
    }

    @Test
    fun providerFrameCountsOnlyWhileResumed() = runComposeUiTest {
        val stack = ScopeStack()
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry.createUnsafe(this)
        }
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        setContent {
            CompositionLocalProvider(LocalLifecycleOwner provides owner) {
                MirrorAmbientFrame(stack, section = "behind") {}
                ProviderFrame(stack) {}
            }
        }
        // The provider frame has no scope, screen or section, yet it still hides "behind".
        // current() takes the whole context of the last active frame and does not fill in missing
        // fields from earlier frames.
        val provider = AmbientContext(emptyJsonObject, null, null)
        runOnIdle { assertEquals(provider, stack.current()) }
        // This check runs without waiting for idle. The provider frame must become inactive as
        // soon as the state leaves RESUMED, so current() falls back to the earlier frame.
        owner.lifecycle.currentState = Lifecycle.State.STARTED
        assertEquals(AmbientContext(emptyJsonObject, null, "behind"), stack.current())
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        assertEquals(provider, stack.current())
    }

    @Test
    fun updateKeepsWhatItLeavesOutAndNoActiveFrameIsEmpty() {
        val stack = ScopeStack()
        val parent = stack.push()
        val frame = stack.push()
        stack.update(parent, json("app" to "demo"))
        // The positional arguments are scope, name, section and parent. This call attaches the
        // frame to parent.
        stack.update(frame, json("tab" to "a"), "home", "top", parent)
        // Only the name changes; scope, section and parent keep their values through update's
        // defaults.
        stack.update(frame, name = "detail")
        assertEquals(AmbientContext(json("app" to "demo", "tab" to "a"), "detail", "top"), stack.current())
        stack.remove(frame)
        // With frame removed and parent deactivated, no active frame remains, so current() returns
        // the empty context.
        stack.setActive(parent, false)
        assertEquals(AmbientContext(emptyJsonObject, null, null), stack.current())
    }
}
