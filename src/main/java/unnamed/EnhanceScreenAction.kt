/*
 * Packages the enhance action as a zero-argument function object: it stores the fourteen values
 * the screen's enhance function needs and, when invoked, passes them to that function in order.
 */
package unnamed

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The superclass receives arity 0 and the name enhance as reference metadata, and the behaviour
 * comes only from invoke.
 */
class EnhanceScreenAction(
    private val enhanceRequested: Boolean,
    private val refCounter: EnhancerBitmapOwner,
    private val scale: EnhancementScale,
    private val scope: CoroutineScope,
    private val running: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val sourceReady: MutableState<Boolean>,
    private val sourceBitmap: MutableState<Bitmap?>,
    private val progress: MutableFloatState,
    private val statusMessage: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val container: AppContainer,
    private val enhanced: MutableState<EnhancedImage?>,
    private val saveJob: MutableState<Job?>,
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "enhance",
    "ImageEnhancerScreen\$enhance(ZLcom/elmedor/fylofilemanager/feature/enhance/EnhancerBitmapOwner;Lcom/elmedor/fylofilemanager/data/image/EnhancementScale;Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableFloatState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/elmedor/fylofilemanager/di/AppContainer;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V",
    0,
),
    Function0<Unit> {

    /**
     * The call inside resolves to the fourteen-argument enhance rather than this member, because
     * overload resolution matches on argument count.
     */
    fun enhance() {
        enhance(
            enhanceRequested,
            refCounter,
            scale,
            scope,
            running,
            busy,
            sourceReady,
            sourceBitmap,
            progress,
            statusMessage,
            errorMessage,
            container,
            enhanced,
            saveJob
        )
    }

    /**
     * invoke lets the object serve wherever a () -> Unit is expected, such as a click handler, and
     * each call runs enhance again with the same captured states.
     */
    override fun invoke() {
        enhance()
    }
}
