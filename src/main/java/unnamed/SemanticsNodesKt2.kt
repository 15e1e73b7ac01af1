/*
 * Walks a semantics tree from its root and collects visible nodes into a list keyed by node id,
 * with the root stored under a caller-supplied id. An unclipped-area region starts as the root's
 * bounds. Once a node that merges or clears its descendants has been visited, its rectangle is
 * subtracted, so nodes visited later that fall entirely inside covered area are skipped. Children
 * are visited last to first. Placeholders take their parent's bounds. A merging node that is
 * partly cut off by its scroll parent has its children collected against its own window bounds in
 * a separate region.
 */
package unnamed

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.unit.IntRect

import android.os.Trace

/**
 * A 10 by 10 box at the origin, used for placeholders that have no attached parent.
 */
@JvmField
val DefaultBounds = Rect2(0f, 0f, 10f, 10f)

/**
 * Collects the semantics nodes that are not covered by nodes drawn above them,
 * keyed by node id, together with their visible bounds.
 */
fun collectUncoveredSemanticsNodes(
    tree: SemanticsTree,
    customRootNodeId: Int,
    shouldIgnoreNode: (SemanticsNode) -> Boolean
): ReadOnlyNodeList<SemanticsNodeWithBounds> {
    // The matching endSection sits in the finally block, so the trace section also closes on the
    // early empty return.
    Trace.beginSection("getAllUncoveredSemanticsNodesToIntObjectMap")
    try {
        val root: SemanticsNode = tree.createConfiguration()
        // A detached or invisible root yields an empty list without walking the tree.
        if (!root.layoutInfo.isAttached || !root.layoutInfo.isVisible) {
            val empty: ReadOnlyNodeList<SemanticsNodeWithBounds> = EmptyNodes.empty()
            return empty
        }
        val rootBounds: Rect2 = root.getBoundsInRoot()
        val list: NodeList<SemanticsNodeWithBounds> = NodeList(48)
        val clipRegion1: ClipRegion = createDefaultRule()
        // This region is the shrinking unclipped area. A second fresh region serves as per-node
        // scratch.
        clipRegion1.reset(SemanticsNodesKt.toIntRect(rootBounds))
        collectNodes(
            root,
            list,
            shouldIgnoreNode,
            customRootNodeId,
            root,
            createDefaultRule(),
            clipRegion1
        )
        return list
    } finally {
        Trace.endSection()
    }
}

/**
 * Variant used inside a partly offscreen merging node. It falls back to window bounds, does no
 * root special case and drops a non-overlapping node silently; its subtractions hit only the
 * region passed in.
 */
fun collectUnclippedNodes(
    result: NodeList<SemanticsNodeWithBounds>,
    shouldIgnoreNode: (SemanticsNode) -> Boolean,
    root: SemanticsNode,
    customRootNodeId: Int,
    node: SemanticsNode,
    tmpRegion: ClipRegion,
    unclippedArea: ClipRegion
) {
    val attached = node.layoutInfo.isAttached
    // Once the area is used up, or the node is detached or invisible, only a placeholder is still
    // recorded.
    if (!attached || !node.layoutInfo.isVisible || unclippedArea.isEmpty()) {
        if (node.isPlaceholder) {
            addPlaceholderNode(result, root, customRootNodeId, node)
        }
        return
    }
    // Fall back on the window bounds when the clip bounds are empty.
    var boundsInRoot: Rect2 = node.getClipBounds()
    if (boundsInRoot.isEmpty) {
        boundsInRoot = node.getBoundsInWindow()
    }
    val rect: IntRect = SemanticsNodesKt.toIntRect(boundsInRoot)
    tmpRegion.reset(rect)
    // A node lying wholly in already-covered area is dropped together with its whole subtree.
    if (!tmpRegion.overlaps(unclippedArea)) {
        return
    }
    result.put(
        getNodeZIndex(root, customRootNodeId, node),
        SemanticsNodeWithBounds(node, tmpRegion.bounds)
    )
    val children = node.children
    // Visits children last to first, so later siblings claim area before earlier ones.
    for (i in children.indices.reversed()) {
        val child = children[i]
        if (!shouldIgnoreNode(child)) {
            collectUnclippedNodes(
                result,
                shouldIgnoreNode,
                root,
                customRootNodeId,
                child,
                tmpRegion,
                unclippedArea
            )
        }
    }
    // Subtracts after the children, so the node's own descendants are still collected and only
    // nodes visited later lose this area.
    if (shouldPruneChildren(node)) {
        unclippedArea.subtract(rect)
    }
}

/**
 * Uses the parent's root bounds when the parent's owner is attached, and otherwise DefaultBounds.
 */
fun addPlaceholderNode(
    result: NodeList<SemanticsNodeWithBounds>,
    root: SemanticsNode,
    customRootNodeId: Int,
    node: SemanticsNode
) {
    val parent = node.parent
    var rect: Rect2
    if (parent == null) {
        rect = DefaultBounds
    } else {
        rect = if (parent.owner?.isAttached == true) {
            parent.getBoundsInRoot()
        } else {
            DefaultBounds
        }
    }
    result.put(
        getNodeZIndex(root, customRootNodeId, node),
        SemanticsNodeWithBounds(node, SemanticsNodesKt.toIntRect(rect))
    )
}

fun collectNodes(
    root: SemanticsNode,
    result: NodeList<SemanticsNodeWithBounds>,
    shouldIgnoreNode: (SemanticsNode) -> Boolean,
    customRootNodeId: Int,
    node: SemanticsNode,
    tmpRegion: ClipRegion,
    unclippedArea: ClipRegion
) {
    val attached = node.layoutInfo.isAttached
    val allowLayout = attached && node.layoutInfo.isVisible
    // The root is always processed, even when nothing of the area remains.
    if (!unclippedArea.isEmpty() || node.id == root.id) {
        if (allowLayout || node.isPlaceholder) {
            // rect is kept apart because the recursion below resets the shared tmpRegion.
            val rect: IntRect = SemanticsNodesKt.toIntRect(node.getClipBounds())
            tmpRegion.reset(rect)
            val zIndex: Int = getNodeZIndex(root, customRootNodeId, node)
            if (tmpRegion.overlaps(unclippedArea)) {
                // Stores the region's bounds, not the raw clip rectangle.
                result.put(zIndex, SemanticsNodeWithBounds(node, tmpRegion.bounds))
                val children = node.children
                // A merging node cut off by its scroll parent: its children are
                // collected against the node's own window bounds.
                if (SemanticsFlags.partialClip &&
                    node.configuration.isMergingDescendants &&
                    isPartiallyOffscreenInScrollParent(node)
                ) {
                    // A fresh region built from the node's window bounds, so its children are not
                    // removed by area its scroll parent clips. The outer unclippedArea and
                    // tmpRegion stay untouched.
                    val region: ClipRegion = createDefaultRule()
                    region.reset(SemanticsNodesKt.toIntRect(node.getBoundsInWindow()))
                    for (i in children.indices.reversed()) {
                        val child = children[i]
                        if (!shouldIgnoreNode(child)) {
                            collectUnclippedNodes(
                                result,
                                shouldIgnoreNode,
                                root,
                                customRootNodeId,
                                child,
                                createDefaultRule(),
                                region
                            )
                        }
                    }
                } else {
                    for (i in children.indices.reversed()) {
                        val child = children[i]
                        if (!shouldIgnoreNode(child)) {
                            collectNodes(
                                root,
                                result,
                                shouldIgnoreNode,
                                customRootNodeId,
                                child,
                                tmpRegion,
                                unclippedArea
                            )
                        }
                    }
                }
                // Uses the saved rect, since tmpRegion now holds a child's rectangle.
                if (shouldPruneChildren(node)) {
                    unclippedArea.subtract(rect)
                }
            } else if (node.isPlaceholder) {
                // A placeholder outside the area is still recorded, with its parent's bounds.
                addPlaceholderNode(result, root, customRootNodeId, node)
            } else if (zIndex == customRootNodeId) {
                // A node keyed as the custom root is kept even when it doesn't overlap.
                result.put(zIndex, SemanticsNodeWithBounds(node, tmpRegion.bounds))
            }
        }
    }
}

// The root node is stored under the custom root id.
fun getNodeZIndex(
    root: SemanticsNode,
    customRootNodeId: Int,
    node: SemanticsNode
): Int {
    // The root's own id is replaced so that callers find it under customRootNodeId.
    if (node.id == root.id) return customRootNodeId
    return node.id
}

/**
 * Returns the nearest ancestor that has a horizontal or vertical scroll range, or null if there is
 * none.
 */
fun findScrollParent(node: SemanticsNode): SemanticsNode? {
    var parent = node.parent
    while (parent != null) {
        if (isScrollNode(parent)) {
            return parent
        }
        parent = parent.parent
    }
    return null
}

/**
 * A node counts as hidden when it is deactivated, hidden from accessibility or invisible to the
 * user.
 */
fun isHidden(node: SemanticsNode): Boolean {
    if (node.isDeactivated) return true
    val properties = node.configuration
    val properties2 = SemanticsProperties.HideFromAccessibility()
    if (properties.contains(properties2)) return true
    return properties.contains(SemanticsProperties.InvisibleToUser())
}

/**
 * Only a visible node that merges or clears its descendants covers the area beneath it.
 */
fun shouldPruneChildren(node: SemanticsNode): Boolean {
    return !isHidden(node) &&
            (node.configuration.isMergingDescendants || node.configuration.isClearingDescendants)
}

fun isPartiallyOffscreenInScrollParent(node: SemanticsNode): Boolean {
    // Returns false when there is no scroll ancestor.
    var parent: SemanticsNode = findScrollParent(node) ?: return false

    val coordinator = node.coordinator
    val attachedCoordinator = if (coordinator != null && coordinator.isAttached) coordinator else null
    val childCoords = if (attachedCoordinator != null) attachedCoordinator.placed() else null

    val parentCoordinator = parent.coordinator
    val attachedParentCoordinator = if (parentCoordinator != null && parentCoordinator.isAttached) parentCoordinator else null
    val parentCoords = if (attachedParentCoordinator != null) attachedParentCoordinator.placed() else null

    // Without placed, attached coordinates for both node and parent, the node is treated as fully
    // shown.
    if (childCoords == null || parentCoords == null) return false

    val rect = parentCoords
    val availableRect = childCoords

    val local = ImageFilterState.Companion.origin()
    // The child's box is expressed in the parent's local coordinates. For example, a box spanning
    // 180..260 against a parent rectangle ending at 200 intersects to 180..200, which differs, so
    // the node counts as partly offscreen.
    val rect2 = rect.localBoundingBoxOf(availableRect, false)

    // Partially offscreen when the child's box is cut by the parent's size.
    return rect2 != rect2.intersect(
        rectFromOffsetAndSize(
            local,
            ImageSizes.toIntSize(rect.size())
        )
    )
}

/**
 * Only the two scroll axis range properties are checked.
 */
fun isScrollNode(node: SemanticsNode): Boolean {
    val properties = node.configuration
    val properties2 = SemanticsProperties.HorizontalScrollAxisRange()
    if (properties.contains(properties2)) return true
    return properties.contains(SemanticsProperties.VerticalScrollAxisRange())
}
