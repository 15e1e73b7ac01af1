/*
 * Packs the screen's scope, state holders and app container into a no-argument callback; invoking
 * it forwards all nine values unchanged to applyRemoveBackground. The FunctionReferenceImpl
 * arguments carry reflective metadata: arity 0, the name removeBackground, and a JVM signature
 * listing the parameter types in the same order as the constructor.
 */
package unnamed

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Intrinsics

// Reference to the screen's local removeBackground function.
class RemoveBackgroundRef(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val portraitBitmapHolder: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    private val modelStateHolder: androidx.compose.runtime.State<DownloadProgress>,
    private val processingHolder: androidx.compose.runtime.MutableState<Boolean>,
    private val processingJobHolder: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val errorMessageHolder: androidx.compose.runtime.MutableState<String?>,
    private val statusTextHolder: androidx.compose.runtime.MutableState<String?>,
    private val appContainer: AppContainer,
    private val cutoutBitmapHolder: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
) : Function0<Unit>, FunctionReferenceImpl(
    /* arity = */ 0,
    /* owner = */ Intrinsics.Kotlin::class.java,
    /* name = */ "removeBackground",
    /* signature = */ "PortraitCutoutScreen\$removeBackground(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/State;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/elmedor/fylofilemanager/di/AppContainer;Landroidx/compose/runtime/MutableState;)V",
    /* flags = */ 0,
) {
    /**
     * The holders themselves are passed, not their current values, so applyRemoveBackground
     * receives the live MutableState objects and can write results back into them.
     */
    fun invokeRemoveBackground() {
        applyRemoveBackground(
            scope = scope,
            portraitBitmapHolder = portraitBitmapHolder,
            modelStateHolder = modelStateHolder,
            processingHolder = processingHolder,
            processingJobHolder = processingJobHolder,
            errorMessageHolder = errorMessageHolder,
            statusTextHolder = statusTextHolder,
            appContainer = appContainer,
            cutoutBitmapHolder = cutoutBitmapHolder,
        )
    }

    /**
     * Function0 entry point used when the reference is called as () -> Unit.
     */
    override fun invoke() {
        invokeRemoveBackground()
    }
}
