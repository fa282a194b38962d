package dev.brimelor.autograph.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import dev.brimelor.autograph.Tracker
import dev.brimelor.autograph.context.ScopeStack
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Hosts Autograph for [content]: supplies [tracker] as [LocalTracker], a
 * [ScopeStack] of its own as [LocalScopeStack], and the screen history that
 * [TrackScreenViews] records previous screens in.
 */
@Composable
public fun Autograph(tracker: Tracker, content: @Composable () -> Unit) {
    // Remembered so the stack and history survive recomposition. Each host has its own, so two
    // hosts share no frames or previous screens.
    val stack = remember { ScopeStack() }
    val history = remember { ScreenHistory() }
    CompositionLocalProvider(
        LocalTracker provides tracker,
        LocalScopeStack provides stack,
        LocalScreenHistory provides history,
        content = content,
    )
}

/** The tracker supplied by the nearest surrounding [Autograph]. */
public val LocalTracker: ProvidableCompositionLocal<Tracker> =
    staticCompositionLocalOf { error("No Tracker: wrap the content in Autograph(tracker) { }") }

/** A [Tracker] that sends [scope] with every event to [delegate]; the call site wins per key. */
internal class ScopedTracker(val delegate: Tracker, val scope: JsonObject) : Tracker {
    /**
     * Properties from the call override the scope per key: scope {tab: outer} with properties
     * {tab: x} sends tab x.
     */
    override fun screen(name: String, properties: JsonObject) {
        delegate.screen(name, mergeScope(scope, properties))
    }
}

/** The screen last recorded, so that the next one knows its previous screen. */
internal class ScreenHistory {
    /**
     * Null until the first record, so the first screen has no previous one.
     */
    private var current: String? = null

    /** Keeps [name] as the current screen and returns the one before it. */
    fun record(name: String): String? = current.also { current = name }
}

// Shared history used when no Autograph host provides one.
private val fallbackScreenHistory = ScreenHistory()

/**
 * Hosts without Autograph all share this one history.
 */
private val LocalScreenHistory = staticCompositionLocalOf { fallbackScreenHistory }

internal val currentScreenHistory: ScreenHistory
    @Composable @ReadOnlyComposable get() = LocalScreenHistory.current

/**
 * A null previous returns the properties unchanged. Otherwise previous_screen replaces any
 * existing key of that name.
 */
internal fun JsonObject.withPreviousScreen(previous: String?): JsonObject =
    if (previous == null) this else JsonObject(this + ("previous_screen" to JsonPrimitive(previous)))
