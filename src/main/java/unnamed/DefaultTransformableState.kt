/*
 * Implements TransformableState by forwarding every transformBy call to the supplied callback.
 * transform runs its block under a MutatorMutex at the given priority, so transforms do not run at
 * the same time. While the block runs, isTransformInProgress reads true from snapshot state.
 */
package unnamed

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.gestures.TransformScope
import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.coroutineScope

class DefaultTransformableState(
    val onTransformation: (zoomChange: Float, panChange: Offset, rotationChange: Float) -> Unit
) : TransformableState {
    private val transformScope = object : TransformScope {
        override fun transformBy(zoomChange: Float, panChange: Offset, rotationChange: Float) {
            onTransformation(zoomChange, panChange, rotationChange)
        }
    }

    private val mutatorMutex = MutatorMutex()
    private val isTransforming = mutableStateOf(false)

    override val isTransformInProgress: Boolean
        get() = isTransforming.value

    override suspend fun transform(
        transformPriority: MutatePriority,
        block: suspend TransformScope.() -> Unit
    ) = coroutineScope {
        // mutateWith makes transformScope the receiver of block, so each transformBy inside it
        // reaches onTransformation.
        mutatorMutex.mutateWith(transformScope, transformPriority) {
            isTransforming.value = true
            try {
                block()
            } finally {
                isTransforming.value = false
            }
        }
    }
}
