package dev.brimelor.autograph.context

import dev.brimelor.autograph.emptyJsonObject
import kotlinx.serialization.json.JsonObject

/**
 * One frame on a [ScopeStack]: its scope, screen name, section, parent frame,
 * and whether it is active.
 */
public class ScopeHandle internal constructor(internal var parent: ScopeHandle?) {
    internal var scope: JsonObject = emptyJsonObject
    internal var name: String? = null
    internal var section: String? = null
    /**
     * A frame counts as soon as it is pushed.
     */
    internal var active: Boolean = true
}

/** What a frame resolves to: its merged [scope], and the [screen] and [section] it lies in. */
public data class AmbientContext(
    public val scope: JsonObject,
    public val screen: String?,
    public val section: String?,
)

/** The ambient context frames of one composition, in push order. */
public class ScopeStack {
    /**
     * The order matters: lastActive scans from the end, so the newest active frame is the current
     * one.
     */
    private val frames = mutableListOf<ScopeHandle>()

    /** Adds an active frame on top, under [parent]. */
    public fun push(parent: ScopeHandle? = null): ScopeHandle = ScopeHandle(parent).also { frames += it }

    /** Takes [handle]'s frame off the stack. */
    public fun remove(handle: ScopeHandle) {
        // Removes by identity, and does nothing for a handle not on the stack. Frames that name it
        // as parent still resolve through it.
        frames.remove(handle)
    }

    /** Sets the given values on [handle]'s frame; a value left out keeps the frame's own. */
    public fun update(
        handle: ScopeHandle,
        scope: JsonObject = handle.scope,
        name: String? = handle.name,
        section: String? = handle.section,
        parent: ScopeHandle? = handle.parent,
    ) {
        handle.scope = scope
        handle.name = name
        handle.section = section
        // A parent passed here re-links the frame under another one.
        handle.parent = parent
    }

    /** Marks [handle]'s frame active or inactive; inactive frames are skipped by [current]. */
    public fun setActive(handle: ScopeHandle, active: Boolean) {
        handle.active = active
    }

    /**
     * [handle]'s frame resolved through its parents: the scopes merged from the
     * farthest ancestor down, the nearer frame winning per key; screen and
     * section from the nearest frame that has one.
     */
    public fun current(handle: ScopeHandle): AmbientContext {
        // Nearest frame first. foldRight merges from the farthest ancestor down: {app, tab: outer}
        // then {tab: inner} gives tab inner.
        val chain = generateSequence(handle) { it.parent }.toList()
        return AmbientContext(
            scope = JsonObject(chain.foldRight(emptyMap()) { frame, merged -> merged + frame.scope }),
            screen = chain.firstNotNullOfOrNull { it.name },
            section = chain.firstNotNullOfOrNull { it.section },
        )
    }

    /** The context of the most recently pushed active frame; an empty one when there is none. */
    public fun current(): AmbientContext =
        lastActive()?.let(::current) ?: AmbientContext(emptyJsonObject, screen = null, section = null)

    /**
     * Only the frame itself must be active. Its inactive parents still contribute when it is
     * resolved.
     */
    internal fun lastActive(matches: (ScopeHandle) -> Boolean = { true }): ScopeHandle? =
        frames.lastOrNull { it.active && matches(it) }
}
