/*
 * Keeps a cache of each layout node's bounds in root coordinates and uses it to fire registered
 * position callbacks. Updates arrive through updateNodeBounds, updateNodePosition and
 * updateSubtree, which map node rects to the root through the coordinator chain, write them into
 * positionedCache and set dispatchScheduled. scheduleDispatch posts dispatchTask through
 * executeDelayed at least 16 ms ahead. dispatchPending then runs queued actions, reports each
 * cache entry flagged as changed to frameTracker, runs draw and frame dispatch, and compacts the
 * cache after a detach. All of this state is plain fields with no locking.
 */
package unnamed

import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.NodeKind

import android.os.Trace

/**
 * Tracks the bounds of layout nodes relative to the root and dispatches the position callbacks
 * registered for them.
 */
class PositionedLayoutTracker(
    private val layoutNodes: NodeList<LayoutNode>,
    private val executeDelayed: DelayedExecutor,
) {
    /**
     * Store of per-node rects, flags and parent ids, keyed by layoutId.
     */
    private val positionedCache = PositionCache()
    private val frameTracker = FrameScheduler()
    private val pendingActions = ActionQueue<() -> Unit>()

    /**
     * Set whenever bounds or callbacks change; dispatchPending walks the cache only while it is
     * true.
     */
    private var dispatchScheduled = false
    /**
     * Holds frameTracker.scheduleRootUpdate results; when true, dispatchPending runs dispatchDraw.
     */
    private var drawUpdateScheduled = false
    private var pendingClear = false
    /**
     * Handle returned by executeDelayed.schedule; null means nothing is posted, which lets a
     * forced scheduleDispatch post a new task.
     */
    private var scheduledTask: Any? = null
    /**
     * Time of the posted dispatch, -1 before the first one; scheduleDispatch skips reposting for
     * the same time.
     */
    private var nextDispatchTimeMillis = -1L

    /**
     * Clears scheduledTask first so a scheduleDispatch made during dispatchPending sees no posted
     * task; the finally keeps Trace sections balanced if a callback throws.
     */
    private val dispatchTask: () -> Unit = {
        scheduledTask = null
        Trace.beginSection("OnPositionedDispatch")
        try {
            dispatchPending()
        } finally {
            Trace.endSection()
        }
    }

    // Reused scratch rect for mapping node bounds to the root.
    private val bounds = MutableBounds(0.0f, 0.0f, 0.0f, 0.0f)

    /**
     * Maps [rect] from [coordinator] up to the root, stopping early at the first node whose
     * offset is already cached.
     */
    fun mapRectToRoot(coordinator: Coordinator, rect: MutableBounds) {
        // Walks outward through next() toward the root. At each step the render matrix is applied
        // before the coordinator's own offset is added, so the rect is transformed locally and
        // then shifted into the parent's space.
        var current: Coordinator? = coordinator
        while (current != null) {
            val node = current.layoutNode()
            // Only a node's outer coordinator stands for the whole node, so only there can a
            // cached root offset replace the rest of the walk.
            if (current === node.outerCoordinator() && !node.isDeactivated()) {
                val offset = getCachedOffset(node)
                // MAX_VALUE marks a missing offset; in that case the walk goes on step by step.
                if (offset != PackedIntPair.MAX_VALUE) {
                    rect.translate(FloatOffset(offset.x.toFloat(), offset.y.toFloat()))
                    return
                }
            }
            val effect = current.renderEffect()
            if (effect != null) {
                val matrix = effect.getUnderlyingMatrix()
                if (!isIdentity(matrix)) {
                    matrix.mapRect(rect)
                }
            }
            val position = current.offsetPacked()
            rect.translate(FloatOffset(position.x.toFloat(), position.y.toFloat()))
            current = current.next()
        }
    }

    fun registerPositionCallback(
        id: Int,
        throttleMillis: Long,
        debounceMillis: Long,
        node: KeyHandler,
        callback: (BoundsInfo) -> Unit,
    ): KeyHandler.CallbackHandle {
        // frameTracker owns the callback and its throttle and debounce timing, and the returned
        // handle comes from it.
        val handle = frameTracker.registerCallback(
            id,
            throttleMillis,
            debounceMillis,
            node,
            callback
        )
        // If the node's focused root already has cached bounds, the entry for id is flagged
        // focusable now instead of waiting for a bounds update.
        val root = focusedRoot(node.owner())
        if (root.isCached()) {
            positionedCache.setFocusable(id, true)
        }
        // Forces a cache walk on the next dispatch, and posts one even when no task is pending.
        invalidatePosition()
        scheduleDispatch(true)
        return handle
    }

    fun invalidatePosition() {
        dispatchScheduled = true
    }

    /**
     * Only cached nodes have an entry to mark dirty, but a dispatch is requested for uncached
     * nodes too.
     */
    fun invalidateNode(node: LayoutNode) {
        if (node.isCached()) {
            dispatchScheduled = true
            positionedCache.markDirty(node.layoutId())
        }
        scheduleDispatch(true)
    }

    /**
     * Full path: the node's rect (0, 0, width, height) is mapped to the root. For example, a
     * 100x40 node whose chain adds offsets (10, 20) and (0, 300) ends as (10, 320, 110, 360).
     */
    fun updateNodeBounds(node: LayoutNode) {
        node.setPositionDirty(true)
        val coordinator = node.outerCoordinator()
        val placeable = node.placeable()
        val width = placeable.measuredWidth()
        val height = placeable.measuredHeight()
        val rect = bounds
        rect.set(0.0f, 0.0f, width.toFloat(), height.toFloat())
        mapRectToRoot(coordinator, rect)
        // toInt truncates toward zero, so fractional root positions lose their fraction.
        val left = rect.left.toInt()
        val top = rect.top.toInt()
        val right = rect.right.toInt()
        val bottom = rect.bottom.toInt()
        val id = node.layoutId()
        val wasCached = node.isCached()
        node.setCached(true)
        // updateBounds is tried only for nodes already cached. A false result, or a node that was
        // not cached, falls back to a full insert with the parent id, flags and tracking state.
        if (!wasCached || !positionedCache.updateBounds(id, left, top, right, bottom)) {
            val parent = node.parent()
            // -1 stands for no parent.
            val parentId = parent?.layoutId() ?: -1
            positionedCache.insert(
                id,
                left,
                top,
                right,
                bottom,
                parentId,
                node.nodes().has(NodeKind.of(1024)),
                node.nodes().has(NodeKind.of(16)),
                frameTracker.tracker().isTracked(id)
            )
        }
        node.setDrawRequired(false)
        invalidatePosition()
    }

    /**
     * Recurses only into children whose needsRelayout is true, so untouched branches keep their
     * cached bounds.
     */
    fun updateSubtree(node: LayoutNode) {
        updateNodeBounds(node)
        val children = node.children()
        val items = children.content
        val count = children.size()
        for (i in 0 until count) {
            val child = items[i] as LayoutNode
            if (child.needsRelayout()) updateSubtree(child)
        }
    }

    fun hasNonIdentityTransform(coordinator: Coordinator): Boolean {
        val effect = coordinator.renderEffect()
        return effect != null && !isIdentity(effect.getUnderlyingMatrix())
    }

    /**
     * Incremental path for one node. When the parent's root offset is known and the node has no
     * render transform, the rect is parentOffset plus the node's own offset, with no walk.
     * Otherwise updateSubtree remaps the node and its dirty children.
     */
    fun updateNodePosition(node: LayoutNode) {
        if (!node.needsRelayout() || !node.isAttachedToTree()) return
        val parent = node.parent()
        // An active parent supplies its cached offset, refreshed first if flagged dirty. The root
        // supplies zero. A deactivated parent yields MAX_VALUE, the same marker used for an
        // unknown offset.
        val parentOffset = when {
            parent != null && !parent.isDeactivated() -> {
                if (parent.isOffsetDirty()) {
                    parent.setOffsetDirty(false)
                    parent.setCachedOffset(sumOffsetToAncestor(parent))
                }
                parent.cachedOffset()
            }
            parent == null -> PackedIntPair.ZERO
            else -> PackedIntPair.MAX_VALUE
        }
        val coordinator = node.outerCoordinator()
        if (LayoutMath.isValid(parentOffset) && !hasNonIdentityTransform(coordinator)) {
            if (!node.isDeactivated()) {
                // A parent offset of (50, 100) plus a coordinator offset of (8, 12) stores the
                // rect at x 58, y 112 with the measured size.
                val packed = parentOffset.plus( coordinator.offsetPacked())
                val placeable = node.placeable()
                val width = placeable.measuredWidth()
                val height = placeable.measuredHeight()
                val id = node.layoutId()
                val x = packed.x
                val y = packed.y
                // Cached nodes get an in-place rect update; first-time nodes are flagged cached
                // and inserted with their flags.
                if (node.isCached()) {
                    if (parent != null) {
                        positionedCache.updateRect(id, parent.layoutId(), x, y, width, height)
                    } else {
                        positionedCache.insertRoot(id, x, y, x + width, y + height)
                    }
                } else {
                    node.setCached(true)
                    val hasScroll = node.nodes().has(NodeKind.of(1024))
                    val hasPointer = node.nodes().has(NodeKind.of(16))
                    val hasActive = frameTracker.tracker().isTracked(id)
                    if (parent != null) {
                        positionedCache.updateNodeRect(
                            id,
                            parent.layoutId(),
                            x,
                            y,
                            width,
                            height,
                            hasScroll,
                            hasPointer,
                            hasActive
                        )
                    } else {
                        positionedCache.insert(
                            id,
                            x,
                            y,
                            x + width,
                            y + height,
                            hasScroll = hasScroll,
                            hasPointer = hasPointer,
                            hasActive = hasActive
                        )
                    }
                }
            } else {
                // Deactivated nodes take the full path, and then clearSubtreeDirty refreshes
                // offsets and clears flags below them.
                updateSubtree(node)
                clearSubtreeDirty(node)
            }
        } else {
            updateSubtree(node)
        }
        node.setDrawRequired(false)
        invalidatePosition()
        scheduleDispatch(true)
    }

    /**
     * Adds the coordinator offsets from the inner coordinator outward, stopping before the outer
     * one. Any render transform in that range makes a plain sum wrong, so MAX_VALUE is returned.
     */
    fun sumOffsetToAncestor(node: LayoutNode): PackedIntPair {
        val outer = node.outerCoordinator()
        var result = PackedIntPair.ZERO
        var current: Coordinator? = node.innerCoordinator()
        while (current != null && current !== outer) {
            if (hasNonIdentityTransform(current)) return PackedIntPair.MAX_VALUE
            result = result.plus( current.offsetPacked())
            current = current.next()
        }
        return result
    }

    /**
     * Only deactivated nodes with no transform on their outer coordinator are processed. Any other
     * node returns at once, which also stops descent at active children.
     */
    fun clearSubtreeDirty(node: LayoutNode) {
        if (!node.isDeactivated()) return
        if (hasNonIdentityTransform(node.outerCoordinator())) return
        node.setPositionDirty(false)
        if (node.isOffsetDirty()) {
            node.setCachedOffset(sumOffsetToAncestor(node))
            node.setOffsetDirty(false)
        }
        // Children are visited only when this node's offset resolved to a number rather than
        // MAX_VALUE.
        if (node.cachedOffset() != PackedIntPair.MAX_VALUE) {
            val children = node.children()
            val items = children.content
            val count = children.size()
            for (i in 0 until count) {
                clearSubtreeDirty(items[i] as LayoutNode)
            }
        }
    }

    /**
     * Long.MAX_VALUE from the cache means no stored offset and maps to PackedIntPair.MAX_VALUE.
     */
    fun getCachedOffset(node: LayoutNode): PackedIntPair {
        val packed = positionedCache.getPacked(node.layoutId())
        return if (packed == Long.MAX_VALUE) {
            PackedIntPair.MAX_VALUE
        } else {
            // Rebuilds the pair from the low 32 bits and the high 32 bits of the stored long.
            PackedIntPair((packed.toInt().toLong() and 0xffffffffL) or ((packed shr 32).toInt().toLong() shl 32))
        }
    }

    /**
     * Requests a root update with zero offsets and no matrix. Unlike propagateRootTransform, it
     * overwrites any earlier draw request with the result.
     */
    fun scheduleDrawUpdate() {
        val root = frameTracker
        drawUpdateScheduled = root.scheduleRootUpdate(
            PackedIntPair.ZERO,
            PackedIntPair.ZERO,
            null,
            0,
            0
        )
    }

    fun propagateRootTransform(
        screenOffset: Long,
        windowOffset: Long,
        viewToWindowMatrix: FloatArray?,
        windowWidth: Int,
        windowHeight: Int,
    ) {
        // The flag with value 2 in LayoutMath.flags decides whether the matrix is passed on or
        // replaced by null.
        val windowValid = LayoutMath.flags(viewToWindowMatrix)
        val hasViewMatrix = (windowValid and 2) == 0
        // ORing keeps a draw update that was already requested, even when this call schedules
        // none.
        drawUpdateScheduled = frameTracker.scheduleRootUpdate(
            screenOffset,
            windowOffset,
            if (hasViewMatrix) viewToWindowMatrix else null,
            windowWidth,
            windowHeight
        ) || drawUpdateScheduled
    }

    /**
     * Focus flags are written only for nodes that are focus tracked.
     */
    fun updateNodeFocus(node: LayoutNode, focusable: Boolean, gesturable: Boolean) {
        if (node.isFocusTracked()) {
            positionedCache.setFocus(node.layoutId(), focusable, gesturable)
        }
    }

    fun clearNodeFocus(node: LayoutNode) {
        positionedCache.setFocusable(node.layoutId(), false)
    }

    /**
     * Uncached nodes have no entry, so detaching them does nothing. Clearing the cached flag makes
     * a later updateNodeBounds insert a fresh entry.
     */
    fun onNodeDetached(node: LayoutNode) {
        if (node.isCached()) {
            positionedCache.remove(node.layoutId())
            node.setCached(false)
            node.setDrawRequired(true)
            invalidatePosition()
            // The cache is compacted only at the end of the next dispatch, after callbacks have run.
            pendingClear = true
        }
    }

    fun getPositionedCache(): PositionCache = positionedCache

    /**
     * A forced call posts only when no task is pending. Otherwise the call returns when
     * frameTracker reports a negative time or the time already posted. With now 1000, next 1005
     * posts at 1016 with a delay of 16, and next 1100 posts with a delay of 100. A forced call
     * with a negative next also gets the 16 ms delay. Any earlier task is cancelled first, so only
     * one task is live.
     */
    fun scheduleDispatch(ensureSomethingScheduled: Boolean) {
        val canSkip = !(ensureSomethingScheduled && scheduledTask == null)
        val next = frameTracker.pendingCount()
        if (next < 0L && canSkip || (nextDispatchTimeMillis == next && canSkip)) return

        scheduledTask?.let(executeDelayed::cancel)

        val now = currentTime()
        // Never dispatch sooner than one frame (16 ms) from now.
        nextDispatchTimeMillis = maxOf(next, 16L + now)
        val delay = nextDispatchTimeMillis - now

        scheduledTask = executeDelayed.schedule(delay, dispatchTask)
    }

    fun cancelScheduled() {
        scheduledTask?.let {
            executeDelayed.cancel(it)
            scheduledTask = null
        }
    }

    /**
     * Queued actions run before the cache walk, so their changes are in the entries being read.
     * Dirty bits are cleared only after every changed entry is dispatched, defragment runs after
     * dispatch, and a new dispatch is posted while frameTracker still reports pending work.
     */
    fun dispatchPending() {
        cancelScheduled()
        val now = currentTime()
        // Captured before both flags are cleared, so dispatchFrame still runs when either one was
        // set.
        var requesting = dispatchScheduled || drawUpdateScheduled
        if (dispatchScheduled) {
            dispatchScheduled = false
            val actions = pendingActions.content
            val actionCount = pendingActions.size
            for (i in 0 until actionCount) {
                (actions[i] as () -> Unit)()
            }

            // Entries are stored three longs each; bit 60 of the third marks a changed rect.
            val rects = positionedCache.items
            val rectCount = positionedCache.itemsSize
            var i = 0
            // Stops at the cache's logical size or at the array end, whichever comes first, since
            // items may hold more longs than are in use.
            while (i < rects.size - 2 && i < rectCount) {
                val meta = rects[i + 2]
                if (((meta shr 60).toInt() and 1) != 0) {
                    // The low 25 bits of the meta word go in as the entry id, along with the
                    // entry's first two longs.
                    frameTracker.dispatchCallback(0x1ffffff and meta.toInt(), rects[i], rects[i + 1], now)
                }
                i += 3
            }
            positionedCache.clearDirty()
        }

        if (drawUpdateScheduled) {
            drawUpdateScheduled = false
            frameTracker.dispatchDraw(now)
        }

        if (requesting) {
            frameTracker.dispatchFrame(now)
        }

        if (pendingClear) {
            pendingClear = false
            positionedCache.defragment()
        }

        frameTracker.clearCompleted(now)

        // Keeps dispatching while frameTracker reports a pending count above zero.
        if (frameTracker.pendingCount() > 0) {
            scheduleDispatch(true)
        }
    }
}
