package dev.brimelor.autograph.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsPropertyKey

/** Set on an element to leave taps on it and its descendants out of autocapture. */
public val AutocaptureIgnored: SemanticsPropertyKey<Unit> = SemanticsPropertyKey("AutocaptureIgnored")

/** Set on an element to mark it for capture: a tap inside it resolves to it. */
public val AutocaptureInstrumented: SemanticsPropertyKey<Unit> = SemanticsPropertyKey("AutocaptureInstrumented")

/** The scope path that taps on an element and its descendants are captured under. */
public val AutocaptureScopePath: SemanticsPropertyKey<List<String>> = SemanticsPropertyKey("AutocaptureScopePath")

internal fun SemanticsConfiguration.isAutocaptureIgnored(): Boolean = contains(AutocaptureIgnored)

internal fun SemanticsConfiguration.isAutocaptureInstrumented(): Boolean = contains(AutocaptureInstrumented)

/**
 * A node without the key yields an empty path, which resolution treats as unset.
 */
internal fun SemanticsConfiguration.autocaptureScopeOrEmpty(): List<String> =
    getOrElse(AutocaptureScopePath) { emptyList() }

/** One node of a tapped chain, as tap resolution sees it. */
internal class AutocaptureNode(
    val identifier: String?,
    val isClickable: Boolean,
    val isAutocaptureIgnored: Boolean,
    val isMarked: Boolean,
    val isDisabled: Boolean,
    val autocaptureScopePath: List<String>,
)

/** What a tap resolves to: the element's [identifier] and its [scopePath]. */
internal data class AutocaptureTarget(val identifier: String?, val scopePath: List<String>)

/**
 * A test tag wins over a content description, which wins over the role. The result is null only
 * when all three are null.
 */
internal fun identifierFrom(testTag: String?, role: String?, firstContentDescription: String?): String? =
    testTag ?: firstContentDescription ?: role

/**
 * The deepest clickable node whose bounds contain [point], later siblings first; else the
 * clickable node nearest to [point] among those whose touch target is enlarged to reach it.
 */
internal fun <N> findClickableHit(
    root: N,
    point: Offset,
    bounds: (N) -> Rect,
    minTargetDistanceSquared: (N, Offset) -> Float?,
    children: (N) -> List<N>,
    isClickable: (N) -> Boolean,
): N? = deepestMatch(root, point, bounds, children, isClickable)
    ?: selfAndDescendants(root, children)
        .filter(isClickable)
        .mapNotNull { node -> minTargetDistanceSquared(node, point)?.let { node to it } }
        .minByOrNull { it.second }
        ?.first

/** The deepest descendant of [node] whose bounds contain [point], later siblings first. */
internal fun <N> findDeepestHit(node: N, point: Offset, bounds: (N) -> Rect, children: (N) -> List<N>): N? =
    children(node).asReversed().firstNotNullOfOrNull { deepestMatch(it, point, bounds, children) { true } }

/**
 * Children are tried before the node itself, last child first, so the deepest and topmost match
 * wins. A child matches on its own bounds even where it lies outside its parent's.
 */
private fun <N> deepestMatch(
    node: N,
    point: Offset,
    bounds: (N) -> Rect,
    children: (N) -> List<N>,
    matches: (N) -> Boolean,
): N? = children(node).asReversed().firstNotNullOfOrNull { deepestMatch(it, point, bounds, children, matches) }
    ?: node.takeIf { matches(it) && bounds(it).contains(point) }

/**
 * Pre-order and lazy: a subtree is only expanded when the search reaches it.
 */
private fun <N> selfAndDescendants(node: N, children: (N) -> List<N>): Sequence<N> =
    sequenceOf(node) + children(node).asSequence().flatMap { selfAndDescendants(it, children) }

/**
 * Resolves a tapped [chain], the tapped node and then its ancestors, to its target: the nearest
 * marked node, else the nearest clickable one. Null when a node of the chain is ignored, or the
 * element is missing or disabled.
 */
internal fun resolveAutocaptureTarget(chain: Sequence<AutocaptureNode>): AutocaptureTarget? {
    // The chain is listed once because it is scanned several times below.
    val nodes = chain.toList()
    // An ignored node anywhere in the chain, even above the target, drops the whole tap.
    if (nodes.any { it.isAutocaptureIgnored }) return null
    // A marked node wins even when a clickable node lies nearer the tapped one.
    val element = nodes.firstOrNull { it.isMarked } ?: nodes.firstOrNull { it.isClickable } ?: return null
    // Only the chosen element's own disabled flag counts, not its ancestors'.
    if (element.isDisabled) return null
    // An element without an identifier borrows the nearest one in the chain, which may be a node
    // below it. The scope path comes from the nearest node with a non-empty one.
    return AutocaptureTarget(
        identifier = element.identifier ?: nodes.firstNotNullOfOrNull { it.identifier },
        scopePath = nodes.firstOrNull { it.autocaptureScopePath.isNotEmpty() }?.autocaptureScopePath.orEmpty(),
    )
}
