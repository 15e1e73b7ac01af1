/*
 * Detects press, tap, long press, double tap and a double-tap-then-vertical-drag zoom, handling
 * one gesture per awaitEachGesture pass. After a down, the up is raced against the long-press
 * timeout, and awaitSecondDown then optionally waits for another press. A nearby second press
 * either reports a double tap or turns vertical movement into zoom factors via quickZoomFactor.
 * Events the detector acts on are consumed.
 */
package unnamed

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource


// Tappable (+ Quick Zoomable)

/**
 * 支持点按（Tap）、长按、双击及快速缩放的手势检测器。
 *
 * @param onPress 用户按下手指时触发的回调。
 * @param onTap 检测到点按手势时触发的回调。
 * @param onLongPress 检测到长按时触发的回调。
 * @param onDoubleTap 检测到双击手势时触发的回调。
 * @param onGesture 快速缩放手势（双击后上下滑动）的回调。
 */
suspend fun PointerInputScope.detectTapAndQuickZoomGestures(
    onPress: (Offset) -> Unit,
    onTap: ((Offset) -> Unit)?,
    onLongPress: ((Offset) -> Unit)?,
    onDoubleTap: ((Offset) -> Unit)?,
    onGesture: ((GestureEvent) -> Unit)?,
) = detectTapGesturesSuspend(onPress, onTap, onLongPress, onDoubleTap, onGesture)


/**
 * 检查两个指针位置之差是否在最小触摸目标尺寸范围内（即是否视为同一位置）。
 */
private fun PointerInputScope.isWithinTouchSlop(
    first: PointerInputChange,
    second: PointerInputChange,
): Boolean {
    // Uses the minimum touch target size as the bounding box and checks each axis separately with
    // a strict less-than.
    val allowedDistance = viewConfiguration.minimumTouchTargetSize.toSize()
    return (second.position - first.position).run {
        abs(x) < allowedDistance.width
                && abs(y) < allowedDistance.height
    }
}

/**
 * 等待第二次按下事件（用于检测双击）。
 * 早于最小双击间隔的按下会被忽略；若在双击超时时间内未收到第二次按下，则返回 null。
 */
private suspend fun AwaitPointerEventScope.awaitSecondDown(
    firstDown: PointerInputChange,
): PointerInputChange? = withTimeoutOrNull(viewConfiguration.doubleTapTimeoutMillis) {
    // Downs that arrive sooner than doubleTapMinTimeMillis after the first down are skipped by the
    // loop, while the outer timeout keeps running.
    val minUptime = firstDown.uptimeMillis + viewConfiguration.doubleTapMinTimeMillis
    var change: PointerInputChange
    do {
        change = awaitFirstDown(requireUnconsumed = true, pass = PointerEventPass.Main)
    } while (change.uptimeMillis < minUptime)
    change
}

/**
 * 将垂直滑动距离（像素）转换为快速缩放比例。
 * 向下滑动时比例大于 1，向上滑动时小于 1，范围限制在 [0.1f, 2f] 之间。
 */
private fun Float.quickZoomFactor(): Float {
    // Scales by 0.4 percent per pixel: 100 px down gives 1.4, 300 px clamps to 2, and 250 px up
    // clamps to 0.1.
    return (this * 0.004f).plus(1f).coerceIn(0.1f, 2f)
}

/**
 * 根据本次事件的垂直位移计算快速缩放比例。
 */
private fun PointerInputChange.quickZoomScale(): Float {
    return positionChange().y.quickZoomFactor()
}

/**
 * 消费所有指针事件，直到所有指针均已抬起。
 */
private suspend fun AwaitPointerEventScope.consumeUntilUp() {
    // Consumes every change of each event, and stops at the first event in which no pointer is
    // pressed.
    do {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    } while (event.changes.any { it.pressed })
}

/**
 * 手势检测的核心逻辑实现。
 * 该函数循环监听触摸事件，根据手势类型调用对应回调。
 * 支持的手势：按下、点按、长按、双击、以及双击后上下滑动触发的快速缩放。
 */
private suspend fun PointerInputScope.detectTapGesturesSuspend(
    onPress: (Offset) -> Unit,
    onTap: ((Offset) -> Unit)?,
    onLongPress: ((Offset) -> Unit)?,
    onDoubleTap: ((Offset) -> Unit)?,
    onGesture: ((GestureEvent) -> Unit)?,
) = awaitEachGesture {

    // 若无对应回调，仅等待初始按下事件并返回
    if (
        onTap == null &&
        onLongPress == null &&
        onDoubleTap == null &&
        onGesture == null
    ) {
        // Uses the Final pass, so handlers in earlier passes see the down first, and consumes
        // nothing.
        awaitFirstDown(pass = PointerEventPass.Final)
        return@awaitEachGesture
    }

    val down = awaitFirstDown()
    down.consume()
    onPress(down.position)

    // 若无长按回调，则使用一个实际上不会到达的超时（Long.MAX_VALUE / 2）
    val longPressTimeout =
        if (onLongPress != null) viewConfiguration.longPressTimeoutMillis
        else Long.MAX_VALUE / 2

    // A normal up is consumed and returned, and a cancellation gives null. A timeout fires the
    // long press, swallows events until release, and also yields null.
    val upOrCancel: PointerInputChange? = try {
        withTimeout(longPressTimeout) {
            waitForUpOrCancellation()
        }?.also { it.consume() }
    } catch (e: PointerEventTimeoutCancellationException) {
        // 长按超时，视为长按手势
        onLongPress?.invoke(down.position)
        consumeUntilUp()
        null
    }
    if (upOrCancel == null) {
        return@awaitEachGesture
    }

    // 仅在设置了双击回调时等待第二次按下
    val secondDown = if (onDoubleTap != null) awaitSecondDown(upOrCancel) else null
    // The mark is taken after the second down arrives, so the later double-tap checks time the
    // second press rather than the gap between taps.
    val secondDownTime = TimeSource.Monotonic.markNow()
    secondDown?.consume()

    if (secondDown == null) {
        // 未收到第二次按下 → 执行点按
        onTap?.invoke(upOrCancel.position)
        return@awaitEachGesture
    }

    // 第二次按下需在第一次抬起的位置附近
    if (!isWithinTouchSlop(upOrCancel, secondDown)) {
        return@awaitEachGesture
    }

    // 无快速缩放回调时，第二次抬起即视为双击
    if (onGesture == null) {
        val secondUp = waitForUpOrCancellation()
        if (secondUp != null) {
            secondUp.consume()
            if (secondDownTime.elapsedNow() < viewConfiguration.doubleTapTimeoutMillis.milliseconds) {
                onDoubleTap?.invoke(secondDown.position)
            }
        }
        return@awaitEachGesture
    }

    // The first zoom factor comes from the slop overshoot. A null result means the pointer lifted
    // or was cancelled before crossing the slop.
    val dragStart = awaitVerticalTouchSlopOrCancellation(secondDown.id) { change, overSlop ->
        onGesture(GestureEvent.Zooming(secondDown.position, overSlop.quickZoomFactor()))
        change.consume()
    }

    if (dragStart == null) {
        // 未发生滑动 → 若仍在双击超时内则视为双击
        if (secondDownTime.elapsedNow() < viewConfiguration.doubleTapTimeoutMillis.milliseconds) {
            // The non-null assertion holds because secondDown is only non-null when onDoubleTap
            // was set.
            onDoubleTap!!.invoke(secondDown.position)
        }
        return@awaitEachGesture
    }

    // Each move event yields a factor from that event's own vertical delta, so the factors are
    // relative steps; Stopped follows once the drag ends.
    verticalDrag(secondDown.id) { change ->
        onGesture(GestureEvent.Zooming(secondDown.position, change.quickZoomScale()))
        change.consume()
    }
    onGesture(GestureEvent.Stopped)
}
