package unnamed

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The PPTX editor's "Add slide" sheet: the deck's layouts; picking one appends a slide made from it. */
@Composable
internal fun PptxLayoutSheet(
    file: File,
    scope: CoroutineScope,
    menuFlag: MutableState<Boolean>,
    presentationState: MutableState<Presentation?>,
    undoStack: MutableList<EditOp>,
    redoStack: MutableList<EditOp>,
    dirty: MutableState<Boolean>,
    revision: MutableIntState,
) {
    val layouts = remember(file) { mutableStateOf<List<SlideLayout>>(emptyList()) }
    LaunchedEffect(file) {
        layouts.value = withContext(Dispatchers.IO) { runCatching { slideLayouts(file) }.getOrDefault(emptyList()) }
    }
    ModalBottomSheet(onDismissRequest = { menuFlag.value = false }) {
        LazyColumn {
            itemsIndexed(layouts.value) { index, _ ->
                FileItemsIndexedContent(
                    layouts.value, file, scope, menuFlag, presentationState, undoStack, redoStack, dirty, revision,
                ).renderFileItem(this, index)
            }
        }
    }
}

/** The slide layouts of [file], each with its part (no master styles: the editor only names and copies them). */
internal fun slideLayouts(file: File): List<SlideLayout> = ZipFile(file).use { zip ->
    Presentation.layoutParts(zip).mapNotNull { path ->
        ColorParser.readXmlPart(zip, path)?.findChild("sldLayout")?.let { root ->
            SlideLayout(SlidePart(path, root, ColorParser.readRelationships(zip, path)), null, null)
        }
    }
}

/** The layout's name (its cSld name attribute), or its part's file name when it has none. */
internal val SlideLayout.name: String
    get() = part.root.findChild("cSld")?.getAttribute("name")?.takeIf { it.isNotEmpty() }
        ?: part.path.substringAfterLast('/').removeSuffix(".xml")

/** Makes a new slide from [layout] of [file] off the main thread and hands it to [onAdded]. */
internal fun launchAddSlide(
    presentation: Presentation?,
    layout: SlideLayout,
    file: File,
    scope: CoroutineScope,
    onAdded: (Slide) -> Unit,
) {
    if (presentation == null) return
    scope.launch {
        val slide = withContext(Dispatchers.IO) {
            runCatching { Presentation.slideFromLayout(file, layout.part.path) }.getOrNull()
        }
        if (slide != null) onAdded(slide)
    }
}
