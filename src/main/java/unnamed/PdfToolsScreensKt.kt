/*
 * Compose screens for a set of PDF tools: a hub grid with one card per MergeMode entry, and a tool
 * screen that shows the composable chosen for that mode. Each tool composable keeps its own
 * remembered state: the picked Uri or Uris, the display name, option values, a working flag and
 * sometimes a progress pair. It first asks the system for input through GetContent or
 * GetMultipleContents. Only inside the result callback of a second launcher (CreateDocument or
 * OpenDocumentTree) does it launch a coroutine that passes those state holders to a worker
 * function. The working flag and progress go in as MutableState rather than values, so the called
 * function can write to them and the buttons and ProgressLine recompose. Messages return through
 * showMessage to the screen's snackbar.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MergeType
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Hub screen that only reports the tapped MergeMode through onToolClick and the back press through
 * onBack; navigation itself is left to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PdfToolsHubScreen(
    onToolClick: (MergeMode) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The grid uses GridCells.Adaptive(160.dp), so the column count depends on the available
    // width: as many columns as fit at roughly 160dp or more each, with at least one. The cards
    // then stretch to share the row, so a wider screen gets more columns rather than wider cards.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text("PDF tools") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Dimens.screenPadding,
                top = padding.calculateTopPadding() + Dimens.itemGap,
                end = Dimens.screenPadding,
                bottom = padding.calculateBottomPadding() + floatingNavClearance,
            ),
            verticalArrangement = Arrangement.spacedBy(Dimens.gridGap),
            horizontalArrangement = Arrangement.spacedBy(Dimens.gridGap),
        ) {
            // Cards follow the declaration order of MergeMode.entries, so reordering the enum
            // reorders the hub.
            val tools = MergeMode.entries.toList()
            items(tools) { tool ->
                ToolCard(tool.title, tool.description, tool.icon) { onToolClick(tool) }
            }
        }
    }
}

/**
 * Card with a fixed height, so cards in the same grid row line up whatever their text length; the
 * title and description are cut with an ellipsis so they fit that height.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ToolCard(title: String, description: String, icon: ImageVector, onClick: () -> Unit) {
    // remember builds the PolygonShape once and reuses it across recompositions instead of
    // creating a new shape each time the card redraws.
    val iconShape = remember { PolygonShape(MaterialShapes.Cookie9Sided) }
    // clip comes before clickable in the modifier chain, so the press ripple is bounded by the
    // card's rounded shape instead of its rectangular bounds.
    Surface(
        modifier = Modifier
            .height(158.dp)
            .clip(AppShapes.card)
            .clickable(onClick = onClick),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(
            modifier = Modifier.padding(Dimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.itemGap),
        ) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(iconShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description because the title text beside it already
                // names the card.
                Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
            }
            // One line for the title and two for the description, each ellipsized, keep the
            // content within the 158dp card height.
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Screen for a single tool. It owns the snackbar and hands every tool composable a showMessage
 * callback, so the tools never touch SnackbarHostState themselves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PdfToolScreen(tool: MergeMode, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // showSnackbar suspends, so it is wrapped in a launch on the screen scope. This lets plain,
    // non-suspending callbacks call showMessage. SnackbarHostState shows one snackbar at a time,
    // so several quick calls appear one after another.
    val showMessage: (String) -> Unit = { message ->
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    // The scaffold insets are applied after verticalScroll. They become part of the scrolled
    // content rather than shrinking the viewport.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text(tool.title, style = MaterialTheme.typography.titleLarge) },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(horizontal = Dimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.screenPadding),
        ) {
            Text(
                tool.description,
                modifier = Modifier.padding(top = Dimens.itemGap),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // REMOVE and EXTRACT share PdfPagesTool, and LOCK and UNLOCK share PdfPasswordTool; in
            // each pair only the Boolean flag differs. All other modes map to their own
            // composable.
            when (tool) {
                MergeMode.MERGE -> PdfMergeTool(showMessage)
                MergeMode.SPLIT -> PdfSplitTool(showMessage)
                MergeMode.ROTATE -> PdfRotateTool(showMessage)
                MergeMode.REMOVE -> PdfPagesTool(showMessage, true)
                MergeMode.EXTRACT -> PdfPagesTool(showMessage, false)
                MergeMode.REARRANGE -> PdfReorderTool(showMessage)
                MergeMode.WATERMARK -> PdfWatermarkTool(showMessage)
                MergeMode.LOCK -> PdfPasswordTool(showMessage, true)
                MergeMode.UNLOCK -> PdfPasswordTool(showMessage, false)
                MergeMode.TO_IMAGES -> PdfToImagesTool(showMessage)
                MergeMode.FROM_IMAGES -> ImagesToPdfTool(showMessage)
                MergeMode.OCR -> PdfOcrTool(showMessage)
            }
        }
    }
}

/**
 * Full-width outlined button. The two leading spaces in the text put a gap between the icon and
 * the label.
 */
@Composable
fun PickButton(label: String, icon: ImageVector, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Icon(icon, contentDescription = null)
        Text("  $label")
    }
}

/**
 * The button is disabled while working is true, even if enabled is true, so a second tap cannot
 * start another run during the current one.
 */
@Composable
fun RunButton(label: String, enabled: Boolean, working: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled && !working) {
        // While working, a small spinner replaces both the icon and the label.
        if (working) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp))
        } else {
            Icon(Icons.Default.Save, contentDescription = null)
            Text("  $label")
        }
    }
}

/**
 * Shows nothing for null. A positive total shows counts, for example (3, 10) gives "Working… 3 /
 * 10"; a total of zero or less gives only "Working…".
 */
@Composable
fun ProgressLine(progress: Pair<Int, Int>?) {
    if (progress != null) {
        val (done, total) = progress
        Text(
            if (total > 0) "Working\u2026 $done / $total" else "Working\u2026",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Merge tool. It holds the picked PDF list and the index of the one being previewed. The output is
 * chosen only after the list exists; the save callback then hands the list holder to mergePdfSave.
 */
@Composable
fun PdfMergeTool(showMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val files = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val previewIndex = remember { mutableIntStateOf(0) }
    val working = remember { mutableStateOf(false) }

    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { picked ->
        if (picked.isNotEmpty()) {
            // A new pick replaces the whole list rather than appending to it, so the merge order
            // is the order chosen in that single pick.
            files.value = picked
            // The preview resets to the first file, since the old index may lie beyond the new
            // list.
            previewIndex.intValue = 0
        }
    }
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { output ->
        if (output != null && files.value.isNotEmpty()) {
            scope.launch { mergePdfSave(context, output, showMessage, working, files) }
        }
    }

    PickButton(
        if (files.value.isEmpty()) "Pick PDFs" else "${files.value.size} PDFs selected",
        Icons.Default.MergeType,
    ) { pickLauncher.launch("application/pdf") }

    if (files.value.isNotEmpty()) {
        // coerceIn keeps a stale index in range, for example 4 with three files becomes 2. The
        // isNotEmpty check above matters, because on an empty list lastIndex is -1 and coerceIn(0,
        // -1) would throw.
        val index = previewIndex.intValue.coerceIn(0, files.value.lastIndex)
        PdfToolPreview(files.value[index])
        // Tapping an entry in the strip only moves the preview index; the merge order stays as
        // picked.
        PickedFilesStrip(files.value, FileKind.PDF, index, { previewIndex.intValue = it })
    }

    Text(
        "Files merge in the order you selected them.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    // Merging needs at least two files. "merged.pdf" is only the suggested name, which the user
    // can change in the save dialog.
    RunButton("Merge & save", files.value.size >= 2, working.value) { saveLauncher.launch("merged.pdf") }
}

/**
 * Shared tool for removing pages (remove = true) or keeping only selected pages (remove = false).
 * The flag changes the field label, the button text and the output suffix, and is passed on to
 * pdfPagesSave. The page count is filled in by pdfPagesPick after each pick.
 */
@Composable
fun PdfPagesTool(showMessage: (String) -> Unit, remove: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val source = remember { mutableStateOf<Uri?>(null) }
    val fileName = remember { mutableStateOf<String?>(null) }
    val pageCount = remember { mutableIntStateOf(0) }
    val pagesText = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }

    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            source.value = uri
            // resolveDisplayName can return null, in which case the pick button falls back to
            // "Pick PDF".
            fileName.value = resolveDisplayName(context, uri)
            // The page count is loaded in a coroutine, so it is written after this callback
            // returns and the count line appears a moment later.
            scope.launch { pdfPagesPick(context, uri, pageCount) }
        }
    }
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { output ->
        val input = source.value
        if (output != null && input != null) {
            scope.launch {
                // Both pagesText and pageCount are passed as holders, so the save reads their
                // values as they are when it runs.
                pdfPagesSave(remove, context, input, output, showMessage, working, pagesText, pageCount)
            }
        }
    }

    PickButton(fileName.value ?: "Pick PDF", Icons.Default.PictureAsPdf) { pickLauncher.launch("application/pdf") }
    source.value?.let { PdfToolPreview(it) }
    if (pageCount.intValue > 0) {
        Text("${pageCount.intValue} pages", style = MaterialTheme.typography.labelLarge)
    }

    OutlinedTextField(
        value = pagesText.value,
        onValueChange = { pagesText.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(if (remove) "Pages to remove" else "Pages to keep") },
        placeholder = { Text("e.g. 1-3, 5") },
        singleLine = true,
    )

    RunButton(
        if (remove) "Remove & save" else "Extract & save",
        source.value != null && parsePageSelection(pagesText.value, pageCount.intValue).isNotEmpty(),
        working.value,
    ) {
        // substringBeforeLast('.') drops only the last extension, for example "report.v2.pdf"
        // gives "report.v2" and then "report.v2_trimmed.pdf". A name with no dot is kept whole,
        // and an unknown name becomes "output".
        val base = fileName.value?.substringBeforeLast('.') ?: "output"
        saveLauncher.launch(base + "_" + (if (remove) "trimmed" else "extract") + ".pdf")
    }
}

/**
 * Reorder tool. pdfReorderPick receives both the page count and the order text holders, so the
 * pick step can fill either one. The save step gets the same holders.
 */
@Composable
fun PdfReorderTool(showMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val source = remember { mutableStateOf<Uri?>(null) }
    val fileName = remember { mutableStateOf<String?>(null) }
    val pageCount = remember { mutableIntStateOf(0) }
    val orderText = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }

    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            source.value = uri
            fileName.value = resolveDisplayName(context, uri)
            scope.launch { pdfReorderPick(context, uri, pageCount, orderText) }
        }
    }
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { output ->
        val input = source.value
        if (output != null && input != null) {
            scope.launch {
                // The text is passed unparsed, so checking the page order against the page count
                // is left to pdfReorderSave.
                pdfReorderSave(context, input, output, showMessage, working, orderText, pageCount)
            }
        }
    }

    PickButton(fileName.value ?: "Pick PDF", Icons.Default.PictureAsPdf) { pickLauncher.launch("application/pdf") }
    source.value?.let { PdfToolPreview(it) }
    if (pageCount.intValue > 0) {
        Text("${pageCount.intValue} pages", style = MaterialTheme.typography.labelLarge)
    }

    OutlinedTextField(
        value = orderText.value,
        onValueChange = { orderText.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Page order") },
        placeholder = { Text("e.g. 3,1,2") },
        singleLine = true,
    )

    RunButton(
        "Reorder & save",
        source.value != null && orderText.value.isNotBlank(),
        working.value,
    ) {
        val base = fileName.value?.substringBeforeLast('.') ?: "output"
        saveLauncher.launch(base + "_reordered.pdf")
    }
}

/**
 * Rotate tool. It starts at 90 degrees and offers 90, 180 and 270. The pick step only records the
 * file, since no page count is needed.
 */
@Composable
fun PdfRotateTool(showMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val source = remember { mutableStateOf<Uri?>(null) }
    val fileName = remember { mutableStateOf<String?>(null) }
    // Rotation in degrees
    val rotation = remember { mutableIntStateOf(90) }
    val working = remember { mutableStateOf(false) }

    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            source.value = uri
            fileName.value = resolveDisplayName(context, uri)
        }
    }
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { output ->
        val input = source.value
        if (output != null && input != null) {
            // rotation is passed as the state holder rather than its Int value.
            scope.launch { PdfRotateSaveTask(context, input, output, showMessage, working, rotation) }
        }
    }

    PickButton(fileName.value ?: "Pick PDF", Icons.Default.PictureAsPdf) { pickLauncher.launch("application/pdf") }
    source.value?.let { PdfToolPreview(it) }

    Text("Rotation", style = MaterialTheme.typography.titleSmall)
    // The label lambda turns each option into its degree text, for example 270 becomes "270°".
    OptionSelector(
        options = listOf(90, 180, 270),
        selected = rotation.intValue,
        onSelected = { rotation.intValue = it },
        label = { "$it\u00b0" },
        scrollable = true,
    )

    RunButton("Rotate & save", source.value != null, working.value) {
        val base = fileName.value?.substringBeforeLast('.') ?: "output"
        saveLauncher.launch(base + "_rotated.pdf")
    }
}

/**
 * Watermark tool. The text field starts filled with "CONFIDENTIAL", so the button is usable as
 * soon as a file is picked.
 */
@Composable
fun PdfWatermarkTool(showMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val source = remember { mutableStateOf<Uri?>(null) }
    val fileName = remember { mutableStateOf<String?>(null) }
    val watermarkText = remember { mutableStateOf("CONFIDENTIAL") }
    val working = remember { mutableStateOf(false) }

    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            source.value = uri
            fileName.value = resolveDisplayName(context, uri)
        }
    }
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { output ->
        val input = source.value
        if (output != null && input != null) {
            // The text holder is passed, so PdfWatermarkSaveTask reads the text as it is when the
            // task reads it.
            scope.launch { PdfWatermarkSaveTask(context, input, output, showMessage, working, watermarkText) }
        }
    }

    PickButton(fileName.value ?: "Pick PDF", Icons.Default.PictureAsPdf) { pickLauncher.launch("application/pdf") }
    source.value?.let { PdfToolPreview(it) }

    OutlinedTextField(
        value = watermarkText.value,
        onValueChange = { watermarkText.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Watermark text") },
        singleLine = true,
    )

    RunButton(
        "Apply & save",
        source.value != null && watermarkText.value.isNotBlank(),
        working.value,
    ) {
        val base = fileName.value?.substringBeforeLast('.') ?: "output"
        saveLauncher.launch(base + "_watermarked.pdf")
    }
}

/**
 * Shared tool for adding a password (lock = true) or removing one (lock = false). The flag
 * switches the field label, the button text and the output suffix, and is passed to
 * pdfPasswordSave.
 */
@Composable
fun PdfPasswordTool(showMessage: (String) -> Unit, lock: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val source = remember { mutableStateOf<Uri?>(null) }
    val fileName = remember { mutableStateOf<String?>(null) }
    val password = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }

    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            source.value = uri
            fileName.value = resolveDisplayName(context, uri)
        }
    }
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { output ->
        val input = source.value
        if (output != null && input != null) {
            // The password holder is passed, not a copy of its text.
            scope.launch { pdfPasswordSave(lock, context, input, output, showMessage, working, password) }
        }
    }

    PickButton(fileName.value ?: "Pick PDF", Icons.Default.PictureAsPdf) { pickLauncher.launch("application/pdf") }
    source.value?.let { PdfToolPreview(it) }

    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(if (lock) "New password" else "Current password") },
        singleLine = true,
    )

    RunButton(
        if (lock) "Lock & save" else "Unlock & save",
        source.value != null && password.value.isNotBlank(),
        working.value,
    ) {
        val base = fileName.value?.substringBeforeLast('.') ?: "output"
        // For example "doc.pdf" gives "doc_locked.pdf" when locking and "doc_unlocked.pdf" when
        // unlocking.
        saveLauncher.launch(base + "_" + (if (lock) "locked" else "unlocked") + ".pdf")
    }
}

/**
 * Images-to-PDF tool. The list grows with each pick and can be reordered or trimmed in place. The
 * list and progress holders are handed to imagesToPdfSave once an output file is chosen.
 */
@Composable
fun ImagesToPdfTool(showMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val images = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val working = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf<Pair<Int, Int>?>(null) }

    // Unlike the merge tool, new picks are appended to the existing list, and picking the same
    // image again adds a duplicate entry.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { picked ->
        if (picked.isNotEmpty()) images.value = images.value + picked
    }
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { output ->
        if (output != null && images.value.isNotEmpty()) {
            scope.launch { imagesToPdfSave(context, output, showMessage, working, images, progress) }
        }
    }

    PickButton(
        if (images.value.isEmpty()) "Pick images" else "Add more images",
        Icons.Default.AddPhotoAlternate,
    ) { pickLauncher.launch("image/*") }

    if (images.value.isNotEmpty()) {
        Text(
            "${images.value.size} images \u00b7 reorder with the arrows",
            style = MaterialTheme.typography.titleSmall,
        )
        // A plain Column composes a row for every image at once; the screen's outer scroll handles
        // long lists.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            images.value.forEachIndexed { index, uri ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.row,
                    color = MaterialTheme.colorScheme.surfaceContainer,
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = Dimens.itemGap, vertical = Dimens.rowPadding),
                        horizontalArrangement = Arrangement.spacedBy(Dimens.itemGap),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AsyncImage(
                            model = uri,
                            contentDescription = null,
                            modifier = Modifier.size(44.dp).clip(AppShapes.thumbnail),
                            contentScale = ContentScale.Crop,
                        )
                        // The number shown is one-based, so the first image reads 1.
                        Text((index + 1).toString(), style = MaterialTheme.typography.labelLarge)
                        Spacer(Modifier.weight(1f))
                        // Each button copies the list, changes the copy and assigns it back.
                        // Changing the held list in place would not notify the state, so the rows
                        // would not update.
                        IconButton(
                            onClick = {
                                val reordered = images.value.toMutableList()
                                reordered.add(index - 1, reordered.removeAt(index))
                                images.value = reordered
                            },
                            enabled = index > 0,
                        ) {
                            Icon(Icons.Default.ArrowUpward, contentDescription = "Move up")
                        }
                        IconButton(
                            onClick = {
                                val reordered = images.value.toMutableList()
                                reordered.add(index + 1, reordered.removeAt(index))
                                images.value = reordered
                            },
                            enabled = index < images.value.size - 1,
                        ) {
                            Icon(Icons.Default.ArrowDownward, contentDescription = "Move down")
                        }
                        // Delete has no enabled limit. Removing the last image empties the list,
                        // which hides the rows and disables the build button.
                        IconButton(
                            onClick = {
                                val remaining = images.value.toMutableList()
                                remaining.removeAt(index)
                                images.value = remaining
                            },
                        ) {
                            Icon(Icons.Default.Delete, contentDescription = "Remove image")
                        }
                    }
                }
            }
        }
    }

    ProgressLine(progress.value)
    // "images.pdf" is only the suggested name in the save dialog.
    RunButton("Build PDF & save", images.value.isNotEmpty(), working.value) { saveLauncher.launch("images.pdf") }
}

/**
 * PDF-to-images tool. The output is a folder chosen with OpenDocumentTree rather than a single
 * file, and the chosen format is held as a Boolean where true means PNG and false means JPG.
 */
@Composable
fun PdfToImagesTool(showMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val source = remember { mutableStateOf<Uri?>(null) }
    val fileName = remember { mutableStateOf<String?>(null) }
    val asPng = remember { mutableStateOf(true) }
    val working = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf<Pair<Int, Int>?>(null) }

    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            source.value = uri
            fileName.value = resolveDisplayName(context, uri)
        }
    }
    val folderLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { treeUri ->
        val input = source.value
        if (treeUri != null && input != null) {
            scope.launch {
                // fileName and asPng are passed as holders, so the task reads the current name and
                // format when it runs.
                PdfToImagesFolderTask(context, input, treeUri, showMessage, working, progress, fileName, asPng)
            }
        }
    }

    PickButton(fileName.value ?: "Pick PDF", Icons.Default.PictureAsPdf) { pickLauncher.launch("application/pdf") }
    source.value?.let { PdfToolPreview(it) }

    Text("Format", style = MaterialTheme.typography.titleSmall)
    // The options are the two Boolean values, labelled PNG and JPG.
    OptionSelector(
        options = listOf(true, false),
        selected = asPng.value,
        onSelected = { asPng.value = it },
        label = { if (it) "PNG" else "JPG" },
        scrollable = true,
    )

    ProgressLine(progress.value)
    // This button uses the same rule as RunButton (disabled while working, spinner in place of the
    // label) but launches the folder picker. launch(null) suggests no starting folder.
    Button(
        onClick = { folderLauncher.launch(null) },
        modifier = Modifier.fillMaxWidth(),
        enabled = source.value != null && !working.value,
    ) {
        if (working.value) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp))
        } else {
            Icon(Icons.Default.Save, contentDescription = null)
            Text("  Choose folder & export")
        }
    }
}

/**
 * Split tool. The pick step loads the page count through PdfSplitPickTask. The folder callback
 * passes the count, the split size text, the name and the progress holders to PdfSplitFolderTask.
 */
@Composable
fun PdfSplitTool(showMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val source = remember { mutableStateOf<Uri?>(null) }
    val fileName = remember { mutableStateOf<String?>(null) }
    val pageCount = remember { mutableIntStateOf(0) }
    // The split size starts at "1", so the button is usable as soon as a file is picked.
    val everyText = remember { mutableStateOf("1") }
    val working = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf<Pair<Int, Int>?>(null) }

    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            source.value = uri
            fileName.value = resolveDisplayName(context, uri)
            scope.launch { PdfSplitPickTask(context, uri, pageCount) }
        }
    }
    val folderLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { treeUri ->
        val input = source.value
        if (treeUri != null && input != null) {
            scope.launch {
                PdfSplitFolderTask(
                    context, input, treeUri, showMessage, working, pageCount, progress, fileName, everyText,
                )
            }
        }
    }

    PickButton(fileName.value ?: "Pick PDF", Icons.Default.PictureAsPdf) { pickLauncher.launch("application/pdf") }
    source.value?.let { PdfToolPreview(it) }
    if (pageCount.intValue > 0) {
        Text("${pageCount.intValue} pages", style = MaterialTheme.typography.labelLarge)
    }

    // The filter drops every non-digit and keeps at most four digits, for example "1a2" becomes
    // "12" and "12345" becomes "1234". The largest value is therefore 9999, and toIntOrNull cannot
    // overflow.
    OutlinedTextField(
        value = everyText.value,
        // Digits only, at most four of them
        onValueChange = { input -> everyText.value = input.filter { it.isDigit() }.take(4) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Split every") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )

    ProgressLine(progress.value)
    // Empty text parses to null and then 0, and "0" or "0000" is also 0, so both disable the
    // button. "0012" parses to 12 and enables it.
    Button(
        onClick = { folderLauncher.launch(null) },
        modifier = Modifier.fillMaxWidth(),
        enabled = source.value != null && (everyText.value.toIntOrNull() ?: 0) > 0 && !working.value,
    ) {
        if (working.value) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp))
        } else {
            Icon(Icons.Default.Save, contentDescription = null)
            Text("  Choose folder & split")
        }
    }
}

/**
 * OCR tool. The recognized text is held here, reset to null on each new pick, and given to
 * pdfOcrRun along with the output file. The text shows in a selectable box once it is non-null.
 */
@Composable
fun PdfOcrTool(showMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val source = remember { mutableStateOf<Uri?>(null) }
    val fileName = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val recognized = remember { mutableStateOf<String?>(null) }

    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            source.value = uri
            fileName.value = resolveDisplayName(context, uri)
            // Clearing the previous result keeps text from the last file from appearing under a
            // newly picked one.
            recognized.value = null
        }
    }
    // The output type is text/plain, so the save dialog creates a text file.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { output ->
        val input = source.value
        if (output != null && input != null) {
            scope.launch { pdfOcrRun(context, input, output, showMessage, working, progress, recognized) }
        }
    }

    PickButton(fileName.value ?: "Pick PDF", Icons.Default.PictureAsPdf) { pickLauncher.launch("application/pdf") }
    source.value?.let { PdfToolPreview(it) }

    Text(
        "Recognizes text on each page with on-device OCR, shows it below, and saves it as a .txt file. Best for scanned or image PDFs.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    ProgressLine(progress.value)

    RunButton("Run OCR & save .txt", source.value != null, working.value) {
        // An unknown name falls back to "text", giving "text.txt".
        val base = fileName.value?.substringBeforeLast('.') ?: "text"
        saveLauncher.launch(base + ".txt")
    }

    // The section appears only while recognized is non-null; it starts null and is set back to
    // null on each new pick. Blank text shows "(no text found)" instead of an empty box.
    recognized.value?.let { text ->
        Text("Recognized text", style = MaterialTheme.typography.titleSmall)
        // heightIn caps the box at 320dp, and the inner verticalScroll lets long text scroll
        // inside it. Its height is bounded, so it can sit inside the outer scrolling column.
        Surface(
            modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
            shape = AppShapes.card,
            color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            // SelectionContainer lets the user select and copy the recognized text.
            SelectionContainer {
                Text(
                    if (text.isBlank()) "(no text found)" else text,
                    modifier = Modifier
                        .padding(Dimens.gridGap)
                        .verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Queries the display name column of the Uri and returns the first row's value. It returns null
 * when the resolver gives no cursor, the cursor has no rows, the value is null, or any call
 * throws, since runCatching turns every exception into null. use closes the cursor on every path.
 */
fun resolveDisplayName(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.query(uri, arrayOf("_display_name"), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }
}.getOrNull()
