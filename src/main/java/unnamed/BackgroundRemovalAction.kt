/*
 * Wraps a fixed set of editor state holders, services and a captured EditState into a no-argument
 * callable, so the background-removal start can be passed wherever a () -> Unit is expected. Both
 * invoke and startBackgroundRemoval end in beginBackgroundRemoval with the same values in
 * constructor order.
 */
package unnamed

import android.graphics.Bitmap
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

class BackgroundRemovalAction(
    private val canRemoveBackground: Boolean,
    private val editTool: MutableState<EditTool>,
    private val isRemovalEnabled: MutableState<Boolean>,
    private val isBusy: MutableState<Boolean>,
    private val jobState: MutableState<e7a>,
    private val appContainer: AppContainer,
    private val scope: CoroutineScope,
    private val offsetState: MutableState<Offset>,
    private val timestamp: MutableLongState,
    private val isDragging: MutableState<Boolean>,
    private val textState: MutableState<String>,
    private val portraitModel: PortraitSegmentationModelManager,
    private val bitmapRefCounter: EditorBitmapOwner,
    private val bitmapState: MutableState<Bitmap>,
    private val isPending: MutableState<Boolean>,
    private val currentState: EditState,
    private val isEditingText: MutableState<Boolean>,
    private val selection: MutableState<TextDraft>,
    private val editorState: MutableState<EditState>
) : () -> Unit {
    /**
     * Lets an instance be used directly as a click callback; calling it is the same as calling
     * startBackgroundRemoval.
     */
    override fun invoke() {
        startBackgroundRemoval()
    }

    /**
     * Passes every stored value unchanged, in constructor order.
     */
    fun startBackgroundRemoval() {
        beginBackgroundRemoval(
            canRemoveBackground,
            editTool,
            isRemovalEnabled,
            isBusy,
            jobState,
            appContainer,
            scope,
            offsetState,
            timestamp,
            isDragging,
            textState,
            portraitModel,
            bitmapRefCounter,
            bitmapState,
            isPending,
            currentState,
            isEditingText,
            selection,
            editorState
        )
    }
}
