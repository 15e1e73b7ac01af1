/*
 * Compose controls for entering a PIN or an unlock pattern: a phone-style digit keypad of square
 * keys, a row of dots that counts entered digits, and a 3x3 grid on which a drag traces a pattern.
 * Each keypad key shares one interaction source between its click handling, its corner animation
 * and pressedEffect, so a press drives all three. PatternPad keeps the canvas size, the chosen dot
 * indices and the finger position in remembered state. The drag callbacks write that state, the
 * Canvas redraws from it, and the finished index list goes to onPatternComplete when the drag
 * ends.
 */
package unnamed

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.hypot

@Composable
fun ExpressiveKeypad(
    onDigitPressed: (Char) -> Unit,
    onErasePressed: () -> Unit,
    modifier: Modifier = Modifier,
    isEnabled: Boolean = true
) {
    // Each string is one row, read left to right, so 1 sits top-left and 9 bottom-right, as on a
    // phone dial.
    val keys = listOf("123", "456", "789")

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(NotebookSpacing.GroupTight)
    ) {
        keys.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.GroupTight),
                verticalAlignment = Alignment.CenterVertically
            ) {
                row.forEach { char ->
                    KeypadKey(
                        onClick = { if (isEnabled) onDigitPressed(char) },
                        modifier = Modifier.weight(1f),
                        label = { Text(char.toString(), style = AppTheme.typography.headlineSmall) }
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.GroupTight),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Empty cell so the zero key lines up with the middle column
            Box(modifier = Modifier.weight(1f).aspectRatio(1f))

            KeypadKey(
                onClick = { if (isEnabled) onDigitPressed('0') },
                modifier = Modifier.weight(1f),
                label = { Text("0", style = AppTheme.typography.headlineSmall) }
            )

            // The erase key is the only key that overrides the container colour.
            KeypadKey(
                onClick = { if (isEnabled) onErasePressed() },
                modifier = Modifier.weight(1f),
                containerColor = AppTheme.colorScheme.onSurface,
                label = { Icon(Icons.Filled.Delete, contentDescription = null) }
            )
        }
    }
}

@Composable
fun KeypadKey(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = AppTheme.colorScheme.surfaceContainerHigh,
    label: @Composable () -> Unit
) {
    // remember keeps one source across recompositions, so clickable, collectIsPressedAsState and
    // pressedEffect all observe the same press.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Corners tighten while the key is held down
    val cornerRadius by animateDpAsState(
        targetValue = if (isPressed) 22.dp else 40.dp,
        animationSpec = KeypadMotion.cornerSpec(),
        label = "keyCorner"
    )
    // The shape is rebuilt on every animation frame, and the same instance goes to pressedEffect,
    // clip and Surface so their outlines match while the corners move.
    val shape = RoundedCornerShape(cornerRadius)

    // indication = null turns off the default click indication, so press feedback comes only from
    // the corner animation and pressedEffect.
    Surface(
        modifier = modifier
            .aspectRatio(1f)
            .pressedEffect(interactionSource, shape)
            .clip(shape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        shape = shape,
        color = containerColor
    ) {
        Box(contentAlignment = Alignment.Center) {
            label()
        }
    }
}

@Composable
fun PinIndicator(
    enteredCount: Int,
    modifier: Modifier = Modifier,
    totalCount: Int = 6
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.Tight),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Taking the larger count keeps extra digits visible: with totalCount 6 and enteredCount
        // 8, eight filled dots are drawn, while with enteredCount 2 six dots show and the first
        // two are filled.
        repeat(maxOf(totalCount, enteredCount)) { index ->
            val isFilled = index < enteredCount
            val color = if (isFilled) AppTheme.colorScheme.primary else AppTheme.colorScheme.surfaceContainerHigh

            // RoundedCornerShape(50) is a percentage of the size, so each 12 dp dot is a circle.
            Surface(
                modifier = Modifier
                    .size(12.dp),
                shape = RoundedCornerShape(50),
                color = color
            ) {}
        }
    }
}

@Composable
fun PatternPad(
    onPatternComplete: (List<Int>) -> Unit,
    modifier: Modifier = Modifier,
    isEnabled: Boolean = true,
) {
    // The size stays IntSize.Zero until the first layout, and until then every dot offset is (0,
    // 0).
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // This holds dot indices 0 to 8 in the order they were touched, and the order defines the
    // pattern.
    var selectedDots by remember { mutableStateOf(listOf<Int>()) }
    var dragOffset by remember { mutableStateOf<Offset?>(null) }

    val scheme = AppTheme.colorScheme
    val primary = scheme.primary
    val outline = scheme.surfaceContainerHigh

    // Dot centers on a 3x3 grid spanning the canvas width
    fun getDotOffset(index: Int): Offset {
        // Only the width is used because aspectRatio(1f) keeps the canvas square. For example,
        // width 300 gives spacing 100, and index 5 maps to column 2, row 1, which is (250, 150).
        val size = canvasSize.width.toFloat()
        val spacing = size / 3f
        val col = index % 3
        val row = index / 3
        val center = spacing * 0.5f
        return Offset(center + col * spacing, center + row * spacing)
    }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .onSizeChanged { canvasSize = it }
            .pointerInput(isEnabled) {
                // Because the key is isEnabled, changing it restarts this block. While disabled no
                // gestures are detected, but the last drawn pattern stays on screen.
                if (!isEnabled) return@pointerInput
                // Each new drag clears the previous pattern, so a completed pattern stays drawn
                // until the next drag begins.
                detectDragGestures(
                    onDragStart = { offset ->
                        selectedDots = emptyList()
                        dragOffset = offset
                    },
                    onDragEnd = {
                        dragOffset = null
                        if (selectedDots.isNotEmpty()) {
                            // Only non-empty patterns are reported. A drag that never comes near a
                            // dot is dropped silently.
                            onPatternComplete(selectedDots)
                        }
                    },
                    onDragCancel = {
                        dragOffset = null
                        selectedDots = emptyList()
                    },
                    onDrag = { change, _ ->
                        val position = change.position
                        dragOffset = position
                        val size = canvasSize.width / 3f
                        val threshold = size * 0.34f
                        val nearest = (0..8).firstOrNull { index ->
                            val o = getDotOffset(index)
                            // The threshold is 0.34 of a cell, and centres sit a full cell apart,
                            // so hit circles never overlap and at most one dot can match. With
                            // width 300 the threshold is 34 px.
                            hypot((position.x - o.x).toDouble(), (position.y - o.y).toDouble()) < threshold
                        }
                        if (nearest != null && nearest !in selectedDots) {
                            // A new list is assigned instead of mutating the old one, so the state
                            // change triggers a redraw. The membership check stops a dot from
                            // being added twice.
                            selectedDots = selectedDots + nearest
                        }
                    }
                )
            }
    ) {
        // Here size comes from the DrawScope, which after layout has the same width that
        // getDotOffset reads from canvasSize.
        val spacing = size.width / 3f
        // With width 300 the dot radius is 16 px, and the selection ring at 1.9 times that is
        // about 30 px, still inside the 34 px hit radius.
        val dotRadius = spacing * 0.16f

        if (selectedDots.isNotEmpty()) {
            // One segment is drawn per consecutive pair, so a single selected dot draws no
            // segment.
            for (i in 0 until selectedDots.size - 1) {
                val start = getDotOffset(selectedDots[i])
                val end = getDotOffset(selectedDots[i + 1])
                drawLine(
                    primary,
                    start,
                    end,
                    strokeWidth = 10f
                )
            }
            // The half-transparent trailing line follows the finger only during a drag, since the
            // drag end and cancel callbacks set dragOffset to null.
            dragOffset?.let {
                drawLine(
                    primary.copy(alpha = 0.5f),
                    getDotOffset(selectedDots.last()),
                    it,
                    strokeWidth = 10f
                )
            }
        }

        // Dots are drawn after the lines so that they cover the line ends.
        for (i in 0..8) {
            val isSelected = i in selectedDots
            drawCircle(
                if (isSelected) primary else outline,
                dotRadius,
                getDotOffset(i),
            )
            // Selected dots also get an outlined ring, which marks them beyond the change of fill
            // colour.
            if (isSelected) {
                drawCircle(
                    primary,
                    dotRadius * 1.9f,
                    getDotOffset(i),
                    style = Stroke(width = 4f)
                )
            }
        }
    }
}
