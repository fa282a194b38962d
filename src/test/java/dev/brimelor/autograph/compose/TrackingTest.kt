/*
 * Tests screen tracking inside an Autograph host with a Recorder that keeps each event in order.
 * One case drives a NavHost and checks which destinations send views and the previous_screen each
 * carries. Another nests AutographScope blocks and checks one merged event. The last reads
 * LocalTracker with no host.
 */
@file:OptIn(ExperimentalTestApi::class)

package dev.brimelor.autograph.compose

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import dev.brimelor.autograph.Tracker
import dev.brimelor.autograph.context.ScopeStack
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/**
 * Builds objects with string values only; json() with no pairs is the empty object that events
 * without properties compare equal to.
 */
internal fun json(vararg pairs: Pair<String, String>) = JsonObject(pairs.associate { (k, v) -> k to JsonPrimitive(v) })

internal class Recorder : Tracker {
    val events = mutableListOf<Pair<String, JsonObject>>()

    override fun screen(name: String, properties: JsonObject) {
        events += name to properties
    }
}

class TrackingTest {
    @Test
    fun screenViewsFollowDestinationsWithThePreviousScreen() = runComposeUiTest {
        val recorder = Recorder()
        lateinit var nav: NavHostController
        lateinit var stack: ScopeStack
        lateinit var origin: ProviderOrigin
        setContent {
            Autograph(recorder) {
                nav = rememberNavController()
                stack = LocalScopeStack.current
                NavHost(nav, startDestination = "home") {
                    // ProviderFrame hands back an origin, which the test resolves against the
                    // host's stack.
                    composable("home") { ProviderFrame(stack) { origin = it } }
                    composable("detail") {}
                    composable("hidden") {}
                }
                // The mapping returns null for "hidden", so that destination is expected to send
                // no view.
                nav.TrackScreenViews { it.route.takeIf { route -> route != "hidden" } }
            }
        }
        runOnIdle {
            assertEquals("home", origin.resolve(stack).screen)
            nav.navigate("detail")
        }
        runOnIdle {
            assertEquals("detail", stack.current().screen)
            nav.navigate("hidden")
        }
        runOnIdle {
            // "home" has no previous_screen because the history was empty and withPreviousScreen
            // adds nothing for null. "hidden" sent nothing.
            assertEquals(listOf("home" to json(), "detail" to json("previous_screen" to "home")), recorder.events)
        }
    }

    @Test
    fun nestedScopesSendOneMergedEventWhereTheCallSiteWins() = runComposeUiTest {
        val recorder = Recorder()
        lateinit var tracker: Tracker
        setContent {
            Autograph(recorder) {
                // The scope's own previous_screen is there to show that the call site's value
                // wins.
                AutographScope("app" to "demo", "tab" to "outer", "previous_screen" to "scope") {
                    AutographScope("tab" to "inner") { tracker = LocalTracker.current }
                }
            }
        }
        // One call should give one event: "app" from the outer scope, the inner "tab" over the
        // outer one, and previous_screen from the call.
        runOnIdle { tracker.screen("home", json("previous_screen" to "start")) }
        val expected = json("app" to "demo", "tab" to "inner", "previous_screen" to "start")
        assertEquals(listOf("home" to expected), recorder.events)
    }

    @Test
    fun trackerReadOutsideAutographFailsNamingIt() {
        // The staticCompositionLocalOf default calls error(), which throws IllegalStateException
        // with a message naming Autograph(tracker).
        val error = assertFailsWith<IllegalStateException> { runComposeUiTest { setContent { LocalTracker.current } } }
        assertContains(error.message.orEmpty(), "Autograph")
    }
}
