package dev.brimelor.autograph.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/**
 * The sequence is lazy and stops after the node whose parent is null.
 */
internal fun SemanticsNode.selfAndAncestors(): Sequence<SemanticsNode> =
    generateSequence(this) { it.parent }

/**
 * Resolves a tap at [rootPosition] (root coordinates) to an [AutocaptureTarget], or null when
 * no clickable node is hit. The target is resolved from the self-and-ancestors chain of the
 * deepest node hit inside the clickable hit.
 */
internal fun SemanticsNode.resolveTapAt(rootPosition: Offset): AutocaptureTarget? {
    // Stage 1: find the clickable node hit at the tap position.
    val deepestClickable = findClickableHit(
        this, rootPosition,
        SemanticsNode::boundsInRoot, SemanticsNode::minTargetDistanceSquared,
        SemanticsNode::children, SemanticsNode::isClickable
    ) ?: return null
    // Stage 2: descend from the clickable hit to the deepest node under the tap,
    // falling back to the clickable hit itself.
    val deepest = findDeepestHit(
        deepestClickable, rootPosition,
        SemanticsNode::boundsInRoot, SemanticsNode::children
    ) ?: deepestClickable
    // The chain starts at the deepest node and ends at the root.
    return resolveAutocaptureTarget(deepest.selfAndAncestors().map { it.toAutocaptureNode() })
}

/**
 * Squared distance from [point] (root coordinates) to this node's drawn bounds, scaled by the
 * ratio of the node's size to those bounds, or null when the node is not smaller than the
 * minimum touch target or the point misses [touchBoundsInRoot].
 */
private fun SemanticsNode.minTargetDistanceSquared(point: Offset): Float? {
    val minTargetSize = layoutInfo.viewConfiguration.minimumTouchTargetSize
    val density = layoutInfo.density
    val needsEnlargement = size.width < with(density) { minTargetSize.width.toPx() } ||
        size.height < with(density) { minTargetSize.height.toPx() }
    // Only undersized nodes get a distance, and only when the tap lands in their enlarged touch
    // bounds, edges included. Other nodes return null.
    if (!needsEnlargement || !touchBoundsInRoot.containsInclusive(point)) return null
    // Empty drawn bounds fall back to the node's unclipped position and size, so a distance can
    // still be measured.
    val bounds = if (boundsInRoot.isEmpty) {
        Rect(positionInRoot, Size(size.width.toFloat(), size.height.toFloat()))
    } else {
        boundsInRoot
    }
    // This is zero when the point lies between left and right, otherwise the gap to the nearer
    // edge.
    val dx = maxOf(bounds.left - point.x, 0f, point.x - bounds.right)
    val dy = maxOf(bounds.top - point.y, 0f, point.y - bounds.bottom)
    // Scaling by size over bounds stretches distances on clipped nodes: a node 40 px wide drawn 20
    // px wide turns dx 10 into 20. The zero checks avoid dividing by zero.
    val scaledDx = if (size.width > 0 && bounds.width > 0) dx * (size.width / bounds.width) else dx
    val scaledDy = if (size.height > 0 && bounds.height > 0) dy * (size.height / bounds.height) else dy
    return scaledDx * scaledDx + scaledDy * scaledDy
}

private fun Rect.containsInclusive(point: Offset): Boolean =
    point.x >= left && point.x <= right && point.y >= top && point.y <= bottom

private fun SemanticsNode.isClickable(): Boolean =
    config.getOrNull(SemanticsActions.OnClick) != null

internal fun SemanticsNode.toAutocaptureNode() = AutocaptureNode(
    identifier = identifierFrom(
        testTag = config.getOrNull(SemanticsProperties.TestTag),
        role = config.getOrNull(SemanticsProperties.Role)?.toString(),
        firstContentDescription = config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull(),
    ),
    isClickable = isClickable(),
    isAutocaptureIgnored = config.isAutocaptureIgnored(),
    isMarked = config.isAutocaptureInstrumented(),
    isDisabled = config.getOrNull(SemanticsProperties.Disabled) != null,
    autocaptureScopePath = config.autocaptureScopeOrEmpty(),
)
