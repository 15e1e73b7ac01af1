/*
 * Exposes a lookahead layout wrapper as placed coordinates, so that position queries are answered
 * in lookahead space. Converting between two such coordinates goes through their common ancestor.
 * When they share no ancestor, the conversion goes through each end's outer coordinator and its
 * wrapper coordinator. Any other kind of source is reached by first converting through the outer
 * coordinator's lookahead coordinates. Window, screen, root and parent conversions delegate to
 * nodeCoordinator and shift by rootOffset, which is itself computed through localPositionOf, so
 * every such call repeats that work.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.NodeCoordinator
import androidx.compose.ui.unit.IntSize

internal class LookaheadLayoutCoordinates(val lookaheadDelegate: LayoutNodeWrapper) :
    PlacedCoordinates {
    /**
     * Read from the delegate on each access, not stored.
     */
    val nodeCoordinator: NodeCoordinator
        get() = lookaheadDelegate.coordinator

    override fun localPositionOf(
        sourceCoordinates: PlacedCoordinates,
        relativeToSource: Offset
    ): Offset {
        // The public entry always includes the motion frame of reference, so positionIn below
        // receives false as its second argument.
        return localPositionOfImpl(
            sourceCoordinates,
            relativeToSource,
            includeMotionFrameOfReference = true
        )
    }

    override fun localBoundingBoxOf(
        sourceCoordinates: PlacedCoordinates,
        clipBounds: Boolean
    ): Rect {
        // Delegates directly, without the rootOffset shift used by the point conversions.
        return nodeCoordinator.localBoundingBoxOf(sourceCoordinates, clipBounds)
    }

    override fun localPositionOfImpl(
        sourceCoordinates: PlacedCoordinates,
        relativeToSource: Offset,
        includeMotionFrameOfReference: Boolean
    ): Offset {
        if (sourceCoordinates is LookaheadLayoutCoordinates) {
            val source = sourceCoordinates.lookaheadDelegate
            // The source coordinator must be alive before its positions are read.
            source.coordinator.checkAlive()
            // The target and the source are either in the same chain or on different branches
            // of the hierarchy tree, so the common ancestor is used to calculate the relative
            // position of the target.

            val commonAncestor =
                nodeCoordinator.commonAncestor(source.coordinator).layoutNodeWrapper
            if (commonAncestor != null) {
                // Works in integer offsets. For example, with the source at (10,20) in the
                // ancestor, relativeToSource (3.4,0.6) rounding to (3,1), and the target at (5,5),
                // the result is (10+3-5, 20+1-5) = (8,16), so fractional input is lost.
                val lookaheadOffset =
                    source.positionIn(
                        commonAncestor,
                        !includeMotionFrameOfReference
                    ) + relativeToSource.round() - lookaheadDelegate.positionIn(
                        commonAncestor,
                        !includeMotionFrameOfReference
                    )
                // Converts the integer offset back to a float Offset.
                return Offset(
                    lookaheadOffset.x.toFloat(),
                    lookaheadOffset.y.toFloat()
                )
            } else {
                // If the hierarchies have no common ancestor, the rest of this function
                // treats them as if they were connected at their root nodes.
                val sourceOffset =
                    source.positionIn(source.outerCoordinator, !includeMotionFrameOfReference) +
                            source.outerCoordinator.position +
                            relativeToSource.round()
                // Calculate target coordinate's offset in its lookahead root
                val targetOffset =
                    lookaheadDelegate.positionIn(
                        lookaheadDelegate.outerCoordinator,
                        !includeMotionFrameOfReference
                    ) + lookaheadDelegate.outerCoordinator.position
                // Both ends are measured from their own outer coordinator, so this difference
                // treats the two roots as sharing an origin.
                val offset = sourceOffset - targetOffset
                // Hand off the coordinate space transformations between the two ends of the
                // connected lookahead tree using the wrapper coordinates of the two ends.
                return lookaheadDelegate
                    .outerCoordinator.coordinator.wrapperCoordinator!!.localPositionOfImpl(
                        source.outerCoordinator
                            .coordinator.wrapperCoordinator!!,
                        Offset(offset.x.toFloat(), offset.y.toFloat()),
                        includeMotionFrameOfReference
                    )
            }
        } else {
            // For a source that is not a lookahead coordinate, this branch converts into the outer
            // coordinator's lookahead space and then subtracts where the source lies relative to
            // that outer coordinator.
            val rootLookaheadWrapper = lookaheadDelegate.outerCoordinator
            // Initial coordinates: targetToRoot
            val rootPosition = rootLookaheadWrapper.position
            // Recurses with the outer wrapper's lookahead coordinates as the source, then adds
            // that wrapper's position.
            val pos =
                localPositionOfImpl(
                    sourceCoordinates = rootLookaheadWrapper.lookaheadLayoutCoordinates,
                    relativeToSource = relativeToSource,
                    includeMotionFrameOfReference = includeMotionFrameOfReference
                ) + Offset(
                    rootPosition.x.toFloat(),
                    rootPosition.y.toFloat()
                )
            // Calculate targetToSourceOffset
            val sourceOffset =
                rootLookaheadWrapper.coordinator.outerCoordinates
                    .let { it ?: rootLookaheadWrapper.coordinator.toPlacedCoordinates() }
                    .localPositionOfImpl(
                        sourceCoordinates,
                        Offset.Zero,
                        includeMotionFrameOfReference
                    )
            // The point's offset from the root, minus the source's own offset from the root, gives
            // the point relative to the target.
            return pos - sourceOffset
        }
    }

    /**
     * Shifts by rootOffset before delegating, whereas screenToLocal and windowToLocal subtract it
     * after delegating.
     */
    override fun localToWindow(relativeToLocal: Offset): Offset =
        nodeCoordinator.localToWindow(relativeToLocal - rootOffset)

    /**
     * Uses the delegate's lookahead width and height.
     */
    override val measuredSize: IntSize
        get() = IntSize(lookaheadDelegate.width, lookaheadDelegate.height)

    override fun isAttached(): Boolean = nodeCoordinator.isAttached()

    override fun transformToRootMatrix(matrix: FloatArray) {
        nodeCoordinator.transformToRootMatrix(
            matrix
        )
    }

    /**
     * The offset from the root lookahead coordinator to the local offset.
     */
    val rootOffset: Offset
        get() {
            // Recomputed on every read: the outer coordinator's position in this lookahead space,
            // minus where nodeCoordinator places that coordinator.
            val root = lookaheadDelegate.outerCoordinator
            val rootCoordinate = root.coordinator
            // Difference between where the outer coordinator lies in this space and where
            // nodeCoordinator places the root's coordinator.
            return localPositionOf(root.toPlacedCoordinates(), Offset.Zero) - nodeCoordinator.localPositionOf(
                rootCoordinate,
                Offset.Zero
            )
        }

    override fun screenToLocal(relativeToScreen: Offset): Offset =
        nodeCoordinator.screenToLocal(relativeToScreen) - rootOffset

    override fun rootToLocal(relativeToLocal: Offset): Offset =
        nodeCoordinator.rootToLocal(relativeToLocal - rootOffset)

    override val parentCoordinates: PlacedCoordinates?
        get() {
            // Throws when detached instead of returning null.
            if (!isAttached()) {
                throwIllegalStateException("LayoutCoordinate operations are only valid when isAttached is true")
            }
            // Returns null when the parent node has no child lookahead or that lookahead has no
            // wrapper.
            return nodeCoordinator.layoutNode.parent.layoutChildLookahead
                ?.layoutNodeWrapper
                ?.toPlacedCoordinates()
        }

    override fun localToParent(relativeToLocal: Offset): Offset {
        return nodeCoordinator.localToParent(relativeToLocal - rootOffset)
    }

    /**
     * The source is passed through unchanged, with no rootOffset adjustment.
     */
    override fun transformMatrixFrom(
        sourceCoordinates: PlacedCoordinates,
        matrix: FloatArray
    ) {
        nodeCoordinator.transformMatrixFrom(
            sourceCoordinates,
            matrix
        )
    }

    override fun windowToLocal(relativeToWindow: Offset): Offset =
        nodeCoordinator.windowToLocal(relativeToWindow) - rootOffset
}
