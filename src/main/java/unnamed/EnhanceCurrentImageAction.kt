/*
 * Binds the editor's enhance step to twenty-five captured values and exposes it as a no-argument
 * function. Each invoke passes all of them to updateEditorScreen in constructor order. Most of
 * them are Compose state holders, so the callee sees whatever they hold when it runs; editState,
 * isLive, refCounter, scope and container are fixed at construction.
 */
package unnamed

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Ссылка на шаг улучшения текущего изображения в редакторе с уже привязанными аргументами.
 */
internal class EnhanceCurrentImageAction(
    internal val isLive: Boolean,
    internal val refCounter: BitmapRefCounter,
    internal val editState: ImageEditorState,
    internal val scope: CoroutineScope,
    internal val busy: MutableState<Boolean>,
    internal val dirty: MutableState<Boolean>,
    internal val hasChanges: MutableState<Boolean>,
    internal val loading: MutableState<Boolean>,
    internal val progressText: MutableState<String>,
    internal val bitmap: MutableState<Bitmap?>,
    internal val scaleMeasure: State<ScaleMeasure>,
    internal val container: AppContainer,
    internal val enhanced: MutableState<Boolean>,
    internal val filterState: MutableState<ImageFilterState?>,
    internal val lastEditTime: MutableLongState,
    internal val imageSource: MutableState<ImageSource?>,
    internal val applying: MutableState<Boolean>,
    internal val scale: MutableFloatState,
    internal val statusText: MutableState<String>,
    internal val revision: MutableLongState,
    internal val textDraft: MutableState<TextDraft?>,
    internal val committedState: MutableState<ImageEditorState>,
    internal val portraitSetting: MutableState<PortraitSetting?>,
    internal val viewerSize: MutableState<ViewerSize>,
    internal val pendingSource: MutableState<ImageSource?>
) : () -> Unit {
    /**
     * The call is positional and several parameters share a type, such as six
     * MutableState<Boolean> and two MutableLongState. Reordering them still compiles but swaps
     * their meaning.
     */
    fun runEnhance() {
        updateEditorScreen(
            isLive, refCounter, editState, scope, busy, dirty, hasChanges, loading, progressText, bitmap,
            scaleMeasure, container, enhanced, filterState, lastEditTime, imageSource, applying, scale,
            statusText, revision, textDraft, committedState, portraitSetting, viewerSize, pendingSource
        )
    }

    /**
     * Lets the action be passed wherever a () -> Unit is expected; every call reruns the whole
     * step.
     */
    override fun invoke() {
        runEnhance()
    }
}
