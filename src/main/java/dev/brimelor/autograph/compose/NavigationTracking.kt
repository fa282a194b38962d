package dev.brimelor.autograph.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.savedstate.SavedState
import dev.brimelor.autograph.context.ScopeHandle
import dev.brimelor.autograph.emptyJsonObject

/**
 * Tracks screen views driven by this [NavController]'s destination changes,
 * keeping an ambient scope on the stack for as long as this call is composed.
 *
 * On each destination change the scope is updated with the resolved screen
 * name and the enclosing parent scope. A destination whose name resolves to
 * `null` emits no screen view.
 *
 * @param screenName The event name for each destination, or `null` to skip
 *   emitting an event for it. Defaults to [NavDestination.route].
 */
@Composable
public fun NavController.TrackScreenViews(
    screenName: (NavDestination) -> String? = { it.route },
) {
    val tracker = LocalTracker.current
    val history = currentScreenHistory

    // `handles` is a holder the registration effect below fills in and the
    // listener reads back.
    val stack = LocalScopeStack.current
    val parentHolder = LocalScopeParent.current
    // A new one-slot holder per stack. Slot 0 stays null until the push effect below runs and goes
    // back to null on dispose.
    val handles = remember(stack) { arrayOfNulls<ScopeHandle?>(1) }
    // The listener is registered once per key set, so it reads the latest `screenName` through
    // this state rather than re-registering on every recomposition.
    val currentScreenName by rememberUpdatedState(screenName)

    // Declared before the listener effect so the scope is already pushed when a destination change
    // reads `handles[0]`.
    DisposableEffect(stack) {
        handles[0] = stack.push()
        onDispose {
            handles[0]?.let { stack.remove(it) }
            handles[0] = null
        }
    }

    DisposableEffect(this, tracker, history, stack) {
        val listener =
            object : NavController.OnDestinationChangedListener {
                override fun onDestinationChanged(
                    controller: NavController,
                    destination: NavDestination,
                    arguments: SavedState?,
                ) {
                    val name = currentScreenName(destination)
                    // The scope is updated even when `name` is null, so it never keeps the
                    // previous screen's name. The parent is read at event time, not at
                    // registration.
                    handles[0]?.let { stack.update(it, name = name, parent = parentHolder?.get(0)) }
                    if (name == null) return
                    // `record` returns the prior screen, which is attached to this event.
                    val previous = history.record(name)
                    tracker.screen(name, emptyJsonObject.withPreviousScreen(previous))
                }
            }
        addOnDestinationChangedListener(listener)
        onDispose {
            // Runs on dispose and whenever a key changes, so a replaced controller, tracker,
            // history or stack never keeps a stale listener.
            removeOnDestinationChangedListener(listener)
        }
    }
}
