/*
 * Keeps a transform's offset x, offset y and scale as odc values that each start at 0, plus a
 * Rect2 held in Compose state that current returns.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class TransformState : Rect2Source {
    val offsetX: odc = i1f.a(0f)
    val offsetY: odc = i1f.a(0f)
    val scale: odc = i1f.a(0f)

    /**
     * Composables that read state are recomposed after setState writes a new value.
     */
    private val stateHolder: MutableState<Rect2> = mutableStateOf(Rect2.ZERO)
    val state: Rect2 get() = stateHolder.value

    override fun current(): Rect2 = state

    fun setState(value: Rect2) { stateHolder.value = value }
    fun setScale(value: Float) { scale.l(value) }
    fun setOffsetX(value: Float) { offsetX.l(value) }
    fun setOffsetY(value: Float) { offsetY.l(value) }
}
