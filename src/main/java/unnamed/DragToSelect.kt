package unnamed

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Height of the band at the top and at the bottom of the component where a held pointer starts
 * auto-scrolling.
 */
private val autoScrollEdgeSize = 72.dp
/**
 * Largest distance scrolled in one auto-scroll step, reached when the pointer is at or beyond the
 * outer border of an edge band.
 */
private val autoScrollTriggerSize = 28.dp

/**
 * Hit-tests only the vertical position against each visible item's offset and size, so any x
 * inside the component matches a row. An item whose key is not a String counts as no item.
 */
@Composable
internal fun Modifier.dragToSelect(
	lazyListState: LazyListState,
	enabled: Boolean,
	keyAt: () -> List<String>,
	visibleKeys: () -> Set<String>,
	visibleKeysChange: (Set<String>) -> Unit,
): Modifier {
	return dragToSelect(
		enabled = enabled,
		itemKeyAtOffset = { offset ->
			lazyListState.layoutInfo.visibleItemsInfo.firstOrNull { info ->
				offset.y >= info.offset &&
					offset.y < info.offset + info.size
			}?.key as? String
		},
		scrollBy = { delta -> lazyListState.scrollBy(delta) },
		keyAt = keyAt,
		visibleKeys = visibleKeys,
		visibleKeysChange = visibleKeysChange,
	)
}

/**
 * Same as the list variant, but a grid cell matches only when the point lies inside both its
 * horizontal and vertical bounds.
 */
@Composable
internal fun Modifier.dragToSelect(
	gridState: LazyGridState,
	enabled: Boolean,
	keyAt: () -> List<String>,
	visibleKeys: () -> Set<String>,
	visibleKeysChange: (Set<String>) -> Unit,
): Modifier {
	return dragToSelect(
		enabled = enabled,
		itemKeyAtOffset = { offset ->
			gridState.layoutInfo.visibleItemsInfo.firstOrNull { info ->
				offset.x >= info.offset.x &&
					offset.x < info.offset.x + info.size.width &&
					offset.y >= info.offset.y &&
					offset.y < info.offset.y + info.size.height
			}?.key as? String
		},
		scrollBy = { delta -> gridState.scrollBy(delta) },
		keyAt = keyAt,
		visibleKeys = visibleKeys,
		visibleKeysChange = visibleKeysChange,
	)
}

/**
 * Returns the modifier unchanged when disabled, so no pointer handler is installed.
 */
@Composable
private fun Modifier.dragToSelect(
	enabled: Boolean,
	itemKeyAtOffset: (Offset) -> String?,
	scrollBy: suspend (Float) -> Float,
	keyAt: () -> List<String>,
	visibleKeys: () -> Set<String>,
	visibleKeysChange: (Set<String>) -> Unit,
): Modifier {
	if (!enabled) return this

	val coroutineScope = rememberCoroutineScope()
	val haptic = LocalHapticFeedback.current
	val hapticFeedbackEnabled = LocalHapticFeedbackEnabled.current
	val density = LocalDensity.current

	val edgePx = with(density) { autoScrollEdgeSize.toPx() }
	val triggerPx = with(density) { autoScrollTriggerSize.toPx() }

	// The gesture coroutine is keyed on Unit and never restarts, so it reads these holders to see
	// the latest lambdas passed on recomposition.
	val updatedItemKeyAtOffset = rememberUpdatedState(itemKeyAtOffset)
	val updatedKeyAt = rememberUpdatedState(keyAt)
	val updatedVisibleKeys = rememberUpdatedState(visibleKeys)
	val updatedVisibleKeysChange = rememberUpdatedState(visibleKeysChange)

	return this.pointerInput(Unit) {
		awaitEachGesture {
			// The Initial pass sees the press before child items do, and already-consumed downs
			// still count.
			val down = awaitFirstDown(pass = PointerEventPass.Initial, requireUnconsumed = false)
			// A press that lands outside every item is ignored for the whole gesture.
			val anchorKey = updatedItemKeyAtOffset.value(down.position) ?: return@awaitEachGesture
			val touchSlop = viewConfiguration.touchSlop
			val longPressTimeoutMs = viewConfiguration.longPressTimeoutMillis.toLong() + 40L

			// Selection only starts if the pointer is held in place until the timeout runs out.
			var slopExceeded = false
			// A timeout yields null, mapped to false, meaning the pointer was held still. Any
			// lift, loss of the pointer or move beyond touch slop returns true and abandons
			// selection.
			val movedOutBeforeHold = withTimeoutOrNull(longPressTimeoutMs) {
				while (true) {
					val event = awaitPointerEvent(pass = PointerEventPass.Initial)
					val change = event.changes.firstOrNull { it.id == down.id } ?: return@withTimeoutOrNull true
					if (!change.pressed) return@withTimeoutOrNull true
					if ((change.position - down.position).getDistance() > touchSlop) {
						slopExceeded = true
						return@withTimeoutOrNull true
					}
				}
				true
			} ?: false

			if (movedOutBeforeHold || slopExceeded) return@awaitEachGesture

			// Snapshot of the earlier selection plus the anchor, taken on the first range update.
			// Each update is this base plus the current range, so dragging back removes keys that
			// only the range added, never keys selected before the drag.
			var dragSelectionBase: Set<String>? = null
			var lastKey: String? = anchorKey
			var currentPointerPosition = down.position
			var autoScrollJob: Job? = null

			fun applySelectionRange(currentKey: String) {
				val keys = updatedKeyAt.value()
				val anchorIndex = keys.indexOf(anchorKey)
				val currentIndex = keys.indexOf(currentKey)
				if (anchorIndex < 0 || currentIndex < 0) return

				val base = dragSelectionBase ?: (updatedVisibleKeys.value() + anchorKey).also {
					dragSelectionBase = it
				}

				// With keys [a,b,c,d,e], anchor b and current d, the indices are 1 and 3 and
				// subList(1, 4) gives b, c, d. Dragging back to a gives subList(0, 2), which is a
				// and b.
				val rangeKeys = keys.subList(
					min(anchorIndex, currentIndex),
					max(anchorIndex, currentIndex) + 1,
				)
				val nextSelection = base + rangeKeys
				// The callback and tick fire only when the set actually changes.
				if (nextSelection != updatedVisibleKeys.value()) {
					updatedVisibleKeysChange.value(nextSelection)
					if (hapticFeedbackEnabled) {
						haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
					}
				}
			}

			// lastKey starts at the anchor, so hovering the anchor does nothing. A gap between
			// items returns null and keeps the previous range.
			fun applyAtCurrentPointer() {
				val currentKey = updatedItemKeyAtOffset.value(currentPointerPosition) ?: return
				if (currentKey != lastKey) {
					lastKey = currentKey
					applySelectionRange(currentKey)
				}
			}

			while (true) {
				val event = awaitPointerEvent(pass = PointerEventPass.Initial)
				val change = event.changes.firstOrNull { it.id == down.id }
				// Lifting the finger or losing the pointer ends the drag and stops any
				// auto-scroll.
				if (change == null || !change.pressed) {
					change?.consume()
					autoScrollJob?.cancel()
					break
				}

				// Consuming the movement keeps the scrollable container from also scrolling by the
				// drag.
				if (change.positionChange() != Offset.Zero) {
					change.consume()
				}
				currentPointerPosition = change.position
				applyAtCurrentPointer()

				// Pointer inside the top or bottom edge zone drives auto-scrolling.
				val viewportHeight = size.height.toFloat()
				val topZone = edgePx
				val bottomZone = edgePx
				// Negative in the top band, positive in the bottom band. With a band of 72 px and
				// y = 36, this is -36, which normalizes to -0.5.
				val overScroll = when {
					currentPointerPosition.y < topZone -> currentPointerPosition.y - topZone
					currentPointerPosition.y > viewportHeight - bottomZone -> {
						currentPointerPosition.y - (viewportHeight - bottomZone)
					}
					else -> 0f
				}
				val normalizedOverScroll = overScroll / topZone

				if (abs(normalizedOverScroll) > 0f) {
					if (autoScrollJob?.isActive != true) {
						// The job re-reads currentPointerPosition on each step, so later moves
						// steer or stop it without a relaunch.
						autoScrollJob = coroutineScope.launch {
							while (isActive) {
								val y = currentPointerPosition.y
								val currentOverScroll = when {
									y < topZone -> (y - topZone) / topZone
									y > viewportHeight - bottomZone -> {
										(y - (viewportHeight - bottomZone)) / bottomZone
									}
									else -> 0f
								}
								// A pointer dragged outside the component gives values beyond ±1,
								// so these are clamped to cap the speed.
								val clampedOverScroll = currentOverScroll.coerceIn(-1f, 1f)
								if (clampedOverScroll == 0f) break
								val delta = clampedOverScroll * triggerPx
								scrollBy(delta)
								// Scrolling moves items under a still pointer, so the item under
								// it is hit-tested again.
								applyAtCurrentPointer()
								delay(16)
							}
						}
					}
				} else if (normalizedOverScroll == 0f) {
					autoScrollJob?.cancel()
				}
			}
		}
	}
}
