/*
 * Lets the user pick a PDF, set a title and author, choose where to save, and then runs
 * PdfToEpubConverter.convertPdf on a coroutine while showing page progress and a summary of the
 * result. The pick launcher stores the source Uri and its display name. The Convert button opens a
 * create-document dialog with a suggested file name, and the callback of that dialog starts the
 * conversion. Shared remembered state links these steps: a source must be picked before the button
 * is enabled, and the progress and report values drive what the column shows.
 */
package unnamed

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Summary card for a finished conversion, showing page, chapter and word counts. Its last line
 * explains how the chapters were built, chosen by whether the outcome came from the PDF's
 * bookmarks.
 */
@Composable
fun ConversionOutcome(report: PdfToEpubConverter.Outcome) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ShapeDefaults.Large,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.item),
            modifier = Modifier.padding(Spacing.section),
        ) {
            Text("Converted", style = MaterialTheme.typography.titleSmall)
            Text(
                "${report.pages} pages → ${report.chapters} chapters, about ${report.words} words.",
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                if (report.fromBookmarks) {
                    "Chapters came from the PDF's own bookmarks, so the contents match the original."
                } else {
                    "This PDF had no bookmarks, so it was split into even page groups. " +
                        "The contents list will read as page ranges rather than chapter names."
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PdfToEpubScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Null until a PDF is picked; it gates the Convert button and is required again inside the
    // save callback.
    val sourceUri = remember { mutableStateOf<Uri?>(null) }
    val sourceName = remember { mutableStateOf<String?>(null) }
    val title = remember { mutableStateOf("") }
    val author = remember { mutableStateOf("") }
    val converting = remember { mutableStateOf(false) }
    // Holds the current page and the total page count; null hides the progress block, and a total
    // of 0 means the page count is not known yet.
    val progress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Null hides the summary card; it is cleared on a new pick and at the start of each
    // conversion.
    val report = remember { mutableStateOf<PdfToEpubConverter.Outcome?>(null) }

    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            sourceUri.value = uri
            // Drops the summary of the previous file so it is not shown next to the newly picked
            // one.
            report.value = null
            // A failing lookup of the display name just leaves the name unknown
            sourceName.value = runCatching {
                // Only DISPLAY_NAME is requested, so it is column 0; a null cursor or an empty one
                // leaves the name null.
                context.contentResolver.query(
                    uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            }.getOrNull()
            // Fills the title only when it is blank, so a title the user typed survives picking
            // another file; "Notes.v2.pdf" gives "Notes.v2" because only the text after the last
            // dot is removed.
            if (title.value.isBlank()) {
                title.value = sourceName.value?.substringBeforeLast('.').orEmpty()
            }
        }
    }

    val saveLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/epub+zip"),
    ) { outUri ->
        val source = sourceUri.value
        // A cancelled save dialog gives a null outUri, and then nothing runs.
        if (outUri != null && source != null) {
            scope.launch {
                converting.value = true
                // 0 to 0 makes the progress block show "Opening the PDF…" without a bar until the
                // first page report arrives.
                progress.value = 0 to 0
                report.value = null
                // A blank title falls back to the file name without its extension, or to
                // "Untitled" when the name is unknown.
                val name = title.value.ifBlank {
                    sourceName.value?.substringBeforeLast('.') ?: "Untitled"
                }
                // The lambda receives the current page and the total page count; replacing the
                // pair in state recomposes the progress text and bar. The result is a Result, so
                // success and failure are handled below.
                val result = PdfToEpubConverter.convertPdf(
                    context,
                    source,
                    outUri,
                    name,
                    author.value,
                ) { page, pages -> progress.value = page to pages }
                // Resetting these before handling the result re-enables the button and hides the
                // progress block whether the conversion succeeded or failed.
                converting.value = false
                progress.value = null
                result
                    .onSuccess {
                        report.value = it
                        // showSnackbar suspends until the snackbar is dismissed, so it runs in its
                        // own coroutine.
                        scope.launch { snackbar.showSnackbar("Saved · ${it.chapters} chapters") }
                    }
                    .onFailure {
                        // Falls back to a generic message when the exception has no message.
                        scope.launch { snackbar.showSnackbar(it.message ?: "Couldn't convert this PDF") }
                    }
            }
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text("PDF to EPUB") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.section),
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(horizontal = Spacing.section),
        ) {
            // This stays on the placeholder even after a pick if the display-name lookup failed.
            Text(
                text = sourceName.value ?: "No PDF selected",
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = Spacing.label),
            )
            OutlinedButton(
                onClick = { pickLauncher.launch("application/pdf") },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Default.PictureAsPdf, contentDescription = null)
                // The leading spaces set the label apart from the icon.
                Text("  ${if (sourceUri.value == null) "Pick PDF" else "Choose another"}")
            }
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                label = { Text("Title") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            OutlinedTextField(
                value = author.value,
                onValueChange = { author.value = it },
                label = { Text("Author") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            Text(
                text = "The text is re-flowed into paragraphs so it wraps to your screen and font size," +
                    " and the PDF's bookmarks become chapters. Pictures, columns and tables are not carried over —" +
                    " this converts the words, not the layout.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Reads the state once so the checks and the text below all use the same pair.
            val p = progress.value
            if (p != null) {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.item)) {
                    Text(
                        text = if (p.second > 0) "Reading page ${p.first} of ${p.second}…" else "Opening the PDF…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The bar appears only once the total is known, which also avoids dividing by
                    // zero; page 3 of 12 draws a bar that is 0.25 full.
                    if (p.second > 0) {
                        LinearProgressIndicator(
                            progress = { p.first.toFloat() / p.second },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
            val r = report.value
            if (r != null) {
                ConversionOutcome(r)
            }
            // Enabled only with a picked source and while no conversion is running, so conversions
            // cannot overlap.
            Button(
                onClick = {
                    val name = title.value.ifBlank {
                        // This fallback is "book", while the one used during conversion is
                        // "Untitled", so the suggested file name and the book title can differ
                        // when both name sources are missing.
                        sourceName.value?.substringBeforeLast('.') ?: "book"
                    }
                    saveLauncher.launch(name + ".epub")
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = sourceUri.value != null && !converting.value,
            ) {
                // While a conversion runs, the icon and label are swapped for a small spinner.
                if (converting.value) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                } else {
                    Icon(Icons.Default.Save, contentDescription = null)
                    Text("  Convert & save")
                }
            }
        }
    }
}
