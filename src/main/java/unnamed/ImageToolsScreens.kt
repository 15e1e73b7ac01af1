/*
 * Provides the image tools screens: a hub that lists every tool, and a per-tool screen that takes
 * input, shows that tool's options and writes the result. ImageToolScreen holds the option state
 * for all tools in remembered states. It hands these states to ImageToolOptions for editing and to
 * the matching job when a picker returns. Single-image tools and the contact sheet save through a
 * create-document picker, while compress and batch rename choose a folder instead. Busy, progress
 * and status states are passed to the jobs as mutable states and read back by the scaffold, and
 * messages are shown in a snackbar.
 */
package unnamed

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.LayersClear
import androidx.compose.material.icons.filled.PhotoSizeSelectLarge
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.ZoomOutMap
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch

/** The tools of the image tools hub, in the order the hub lists them. */
enum class ImageTool(val title: String, val description: String, val icon: ImageVector) {
    /**
     * The hub shows the constants in declaration order. The constant name, lowercased, also goes
     * into the suggested output file name, so renaming a constant changes the names offered when
     * saving.
     */
    RESIZE("Resize", "Change the width and height", Icons.Default.PhotoSizeSelectLarge),
    CROP("Crop", "Keep part of an image", Icons.Default.Crop),
    COMPRESS("Compress", "Make images smaller, one or many", Icons.Default.Compress),
    WATERMARK("Watermark", "Write text over an image", Icons.Default.TextFields),
    STRIP_METADATA("Remove metadata", "Save a copy without EXIF or GPS", Icons.Default.LayersClear),
    ICO("Icon (.ico)", "Make a Windows icon, 16 to 256 px", Icons.Default.Star),
    CONTACT_SHEET("Contact sheet", "Lay many images out on one page", Icons.Default.GridView),
    BATCH_RENAME("Batch rename", "Number the images of a folder", Icons.Default.DriveFileRenameOutline),
    /**
     * The options for this tool offer exactly the factors 2, 3 and 4, matching this description.
     */
    UPSCALE("Upscale", "Make an image 2× to 4× larger", Icons.Default.ZoomOutMap),
    BLUR_FACES("Blur faces", "Hide the faces in a photo", Icons.Default.BlurOn),
}

/**
 * Hands every ImageTool to the shared hub, with accessors for each tool's title, description and
 * icon; a tap reports the chosen tool to onToolSelected.
 */
@Composable
fun ImageToolsHubScreen(onToolSelected: (ImageTool) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    mediaToolsHub("Image tools", ImageTool.entries.toList(), { it.title }, { it.description }, { it.icon }, onToolSelected, onBack, modifier)
}

/** One image tool; each runs through the tool's save job and reports in a snackbar. */
@Composable
fun ImageToolScreen(tool: ImageTool, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends, so each message starts its own coroutine; this lets plain callbacks
    // and the jobs report without being suspend functions.
    val onMessage: (String) -> Unit = { message -> scope.launch { snackbarHostState.showSnackbar(message) } }
    // picked holds the single input of the one-image tools; pickedMany holds the input of compress
    // and contact sheet.
    val picked = remember { mutableStateOf<Uri?>(null) }
    val pickedMany = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    // A (done, total) pair; while it is null, no progress bar is drawn.
    val progress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    val format = remember { mutableStateOf(ImageFormat.JPG) }
    // The default is 90, inside the slider's 10 to 100 range.
    val quality = remember { mutableIntStateOf(90) }
    // Width and height are kept as the raw text of their fields.
    val width = remember { mutableStateOf("") }
    val height = remember { mutableStateOf("") }
    // The crop edges are fractions of the image on each axis. The defaults, 0.1 to 0.9, keep the
    // middle 80% both across and down.
    val cropLeft = remember { mutableFloatStateOf(0.1f) }
    val cropTop = remember { mutableFloatStateOf(0.1f) }
    val cropRight = remember { mutableFloatStateOf(0.9f) }
    val cropBottom = remember { mutableFloatStateOf(0.9f) }
    val size = remember { mutableStateOf(ImageSize.MEDIUM) }
    val watermarkText = remember { mutableStateOf("") }
    val opacity = remember { mutableIntStateOf(60) }
    val columns = remember { mutableStateOf("") }
    val scale = remember { mutableIntStateOf(2) }
    val prefix = remember { mutableStateOf("") }
    // These are kept as text and parsed only when the rename runs; see the fallbacks there.
    val startNumber = remember { mutableStateOf("1") }
    val digits = remember { mutableStateOf("3") }
    // Tools that take several images use the multi-picker and pickedMany; every other tool uses
    // the single picker and picked.
    val many = tool == ImageTool.COMPRESS || tool == ImageTool.CONTACT_SHEET

    // A cancelled pick returns null, which leaves the earlier choice in place.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) picked.value = uri }
    // A cancelled or empty multi-pick also leaves the earlier selection untouched.
    val pickMany = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) pickedMany.value = uris
    }
    // ICO output is always typed image/x-icon. Every other tool uses the MIME type of the chosen
    // format, which matches the extension in the suggested file name. A null output means the user
    // cancelled, and nothing runs.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(if (tool == ImageTool.ICO) "image/x-icon" else ImageTools.mimeType(format.value))) { output ->
        if (output == null) return@rememberLauncherForActivityResult
        scope.launch {
            when (tool) {
                // The contact sheet reads pickedMany, not picked, so it is handled before the
                // single-image null check below.
                ImageTool.CONTACT_SHEET -> contactSheetSave(context, output, onMessage, busy, pickedMany, progress, columns, format, quality)
                else -> {
                    // With no single image chosen the job silently does nothing; the Save button
                    // is disabled in that case anyway.
                    val source = picked.value ?: return@launch
                    // Compress and batch rename never reach this branch, because their button
                    // opens the folder picker instead; they fall to the empty branch.
                    when (tool) {
                        ImageTool.RESIZE -> resizeSaveJob(context, source, output, onMessage, busy, width, height, format, quality)
                        ImageTool.CROP -> cropSave(context, source, output, onMessage, busy, format, quality, cropLeft, cropTop, cropRight, cropBottom)
                        ImageTool.WATERMARK -> watermarkSaveJob(context, source, output, onMessage, busy, format, quality, watermarkText, opacity)
                        ImageTool.STRIP_METADATA -> removeMetadataSaveJob(context, source, output, onMessage, busy, format, quality)
                        ImageTool.ICO -> icoSave(context, source, output, onMessage, busy)
                        ImageTool.UPSCALE -> upscaleSaveJob(context, source, output, onMessage, busy, format, quality, scale)
                        ImageTool.BLUR_FACES -> blurFacesSave(context, source, output, onMessage, busy, format, quality)
                        else -> Unit
                    }
                }
            }
        }
    }
    // Batch compress writes next to each other in a folder; batch rename renames inside one.
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree == null) return@rememberLauncherForActivityResult
        scope.launch {
            if (tool == ImageTool.COMPRESS) {
                // Compress takes the chosen tree as the place to write the compressed copies of
                // pickedMany.
                batchCompressFolder(context, tree, busy, pickedMany, progress, status, format, quality, size, onMessage)
            } else {
                // Busy is set around the rename so the action button shows it is working and
                // cannot be pressed again meanwhile.
                busy.value = true
                // Blank or non-numeric fields fall back to defaults, so a start of "abc" becomes 1
                // and an empty digits field becomes 3.
                val result = ImageTools.batchRename(context, tree, prefix.value, startNumber.value.toIntOrNull() ?: 1, digits.value.toIntOrNull() ?: 3)
                busy.value = false
                // On success the count is reported, for example "Renamed 12 image(s)"; on failure
                // the exception message is shown, or "Failed" if there is none.
                onMessage(result.fold({ "Renamed $it image(s)" }, { it.message ?: "Failed" }))
            }
        }
    }

    ToolScaffold(tool.title, tool.description, onBack, snackbarHostState, modifier) {
        when {
            // Batch rename has no image picker, because its input is the folder chosen at the
            // button.
            tool == ImageTool.BATCH_RENAME -> Unit
            many -> {
                val uris = pickedMany.value
                PickFileButton(if (uris.isEmpty()) "Pick images" else "${uris.size} images selected", Icons.Default.Image) { pickMany.launch("image/*") }
                // Shows a preview strip of the selection; its tap callback does nothing.
                if (uris.isNotEmpty()) MediaStrip(uris, MediaKind.IMAGE, 0) {}
            }
            else -> {
                val uri = picked.value
                PickFileButton(uri?.let { displayName(context, it) } ?: "Pick image", Icons.Default.Image) { pick.launch("image/*") }
                if (uri != null) MediaStrip(listOf(uri), MediaKind.IMAGE, 0) {}
            }
        }
        ImageToolOptions(tool, format, quality, width, height, cropLeft, cropTop, cropRight, cropBottom, size, watermarkText, opacity, columns, scale, prefix, startNumber, digits)
        // The percentage uses integer division, so 3 of 8 done gives 300 / 8 = 37. A total of 0
        // shows 0 rather than dividing by zero.
        progress.value?.let { (done, total) -> OperationProgress(if (total > 0) done * 100 / total else 0) }
        status.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // Batch rename needs a non-blank prefix, compress needs at least one image, and the
        // contact sheet needs at least two. Every other tool needs one picked image.
        val ready = when (tool) {
            ImageTool.BATCH_RENAME -> prefix.value.isNotBlank()
            ImageTool.COMPRESS -> pickedMany.value.isNotEmpty()
            ImageTool.CONTACT_SHEET -> pickedMany.value.size >= 2
            else -> picked.value != null
        }
        mediaOperationButton(if (tool == ImageTool.BATCH_RENAME || tool == ImageTool.COMPRESS) "Choose folder" else "Save", ready, busy.value) {
            if (tool == ImageTool.BATCH_RENAME || tool == ImageTool.COMPRESS) {
                // A null start location lets the system picker open wherever it chooses.
                pickFolder.launch(null)
            } else {
                // The base is taken from the picked image's display name. The contact sheet has no
                // picked image, but its suggested name does not use the base.
                val base = baseName(picked.value?.let { displayName(context, it) })
                // Other tools suggest the base, an underscore, the lowercased tool name and the
                // format's extension; for example, STRIP_METADATA gives base_strip_metadata
                // followed by the extension.
                save.launch(
                    when (tool) {
                        ImageTool.ICO -> "$base.ico"
                        ImageTool.CONTACT_SHEET -> "contact_sheet.${ImageTools.extension(format.value)}"
                        else -> "${base}_${tool.name.lowercase()}.${ImageTools.extension(format.value)}"
                    },
                )
            }
        }
    }
}

/**
 * Draws the controls for the given tool, writing straight into the caller's states, then the
 * format and quality pickers shared by the tools that write an image.
 */
@Composable
private fun ImageToolOptions(
    tool: ImageTool,
    format: MutableState<ImageFormat>,
    quality: MutableIntState,
    width: MutableState<String>,
    height: MutableState<String>,
    cropLeft: MutableFloatState,
    cropTop: MutableFloatState,
    cropRight: MutableFloatState,
    cropBottom: MutableFloatState,
    size: MutableState<ImageSize>,
    watermarkText: MutableState<String>,
    opacity: MutableIntState,
    columns: MutableState<String>,
    scale: MutableIntState,
    prefix: MutableState<String>,
    startNumber: MutableState<String>,
    digits: MutableState<String>,
) {
    // A shared number keyboard for the numeric fields; this only sets the keyboard, and the fields
    // still accept any text.
    val number = KeyboardOptions(keyboardType = KeyboardType.Number)
    when (tool) {
        ImageTool.RESIZE -> {
            OutlinedTextField(width.value, { width.value = it }, label = ImageToolsSingletons.widthLabel, keyboardOptions = number, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(height.value, { height.value = it }, label = ImageToolsSingletons.heightLabel, keyboardOptions = number, modifier = Modifier.fillMaxWidth())
        }
        ImageTool.CROP -> {
            // The percentages are truncated, so an edge at 0.105 reads as 10%.
            Text("Left to right: ${(cropLeft.floatValue * 100).toInt()}–${(cropRight.floatValue * 100).toInt()}%", style = MaterialTheme.typography.titleSmall)
            // RangeSlider's default range is 0 to 1 and it keeps start at or below end, so left
            // never passes right.
            RangeSlider(value = cropLeft.floatValue..cropRight.floatValue, onValueChange = { cropLeft.floatValue = it.start; cropRight.floatValue = it.endInclusive })
            Text("Top to bottom: ${(cropTop.floatValue * 100).toInt()}–${(cropBottom.floatValue * 100).toInt()}%", style = MaterialTheme.typography.titleSmall)
            RangeSlider(value = cropTop.floatValue..cropBottom.floatValue, onValueChange = { cropTop.floatValue = it.start; cropBottom.floatValue = it.endInclusive })
        }
        ImageTool.COMPRESS -> ConnectedToggleGroup(ImageSize.entries, size.value, { size.value = it }, labelOf = { it.label }, equalWidth = true)
        ImageTool.WATERMARK -> {
            OutlinedTextField(watermarkText.value, { watermarkText.value = it }, label = ImageToolsSingletons.watermarkTextLabel, modifier = Modifier.fillMaxWidth())
            Text("Opacity ${opacity.intValue}%", style = MaterialTheme.typography.titleSmall)
            // Opacity runs from 10% to 100%, truncated to a whole percent.
            Slider(value = opacity.intValue.toFloat(), onValueChange = { opacity.intValue = it.toInt() }, valueRange = 10f..100f)
        }
        ImageTool.CONTACT_SHEET -> OutlinedTextField(columns.value, { columns.value = it }, label = ImageToolsSingletons.columnsLabel, keyboardOptions = number, modifier = Modifier.fillMaxWidth())
        // Shows each factor as "2×", "3×" or "4×" and stores the chosen number in scale.
        ImageTool.UPSCALE -> ConnectedToggleGroup(listOf(2, 3, 4), scale.intValue, { scale.intValue = it }, labelOf = { "$it×" }, equalWidth = true)
        ImageTool.BATCH_RENAME -> {
            OutlinedTextField(prefix.value, { prefix.value = it }, label = ImageToolsSingletons.namePrefixLabel, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(startNumber.value, { startNumber.value = it }, label = ImageToolsSingletons.startNumberLabel, keyboardOptions = number, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(digits.value, { digits.value = it }, label = ImageToolsSingletons.digitsLabel, keyboardOptions = number, modifier = Modifier.fillMaxWidth())
        }
        else -> Unit
    }
    // The output format and quality of the tools that write an image.
    if (tool != ImageTool.ICO && tool != ImageTool.BATCH_RENAME) {
        // ICO is excluded because its output type is fixed, and batch rename is excluded because
        // it writes no image.
        ConnectedToggleGroup(ImageFormat.entries, format.value, { format.value = it }, labelOf = { it.name }, equalWidth = true)
        // The quality slider is shown only for the lossy JPG and WEBP formats. For other formats
        // the value is kept but hidden.
        if (format.value == ImageFormat.JPG || format.value == ImageFormat.WEBP) {
            Text("Quality ${quality.intValue}", style = MaterialTheme.typography.titleSmall)
            Slider(value = quality.intValue.toFloat(), onValueChange = { quality.intValue = it.toInt() }, valueRange = 10f..100f)
        }
    }
}
