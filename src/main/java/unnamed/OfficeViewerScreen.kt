/*
 * Shows a text-only preview of a .docx or .pptx file at a given path. OfficeViewerScreen reads the
 * file off the main thread into an OfficePreview, then shows a loading view, an unsupported
 * message, or a list, depending on the result. OfficeList draws a banner and then one card per
 * item, each with an optional heading and selectable body text. The share and open-with-system-app
 * actions both use the item built from the path.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Light Office viewer (docx/pptx) — surfaces [OfficeTextExtractor]'s extracted text.
 */
@Composable
fun OfficeViewerScreen(
    path: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on path, so the item is rebuilt only when the path changes.
    val file = remember(path) { fileItemFromPath(path) }
    // Null means nothing has loaded yet. This state has no key, so a new path keeps showing the
    // old preview until the new extraction finishes.
    var state by remember { mutableStateOf<OfficePreview?>(null) }
    // Keyed on path, so a new path cancels any extraction still running and starts a new one.
    // Leaving the composition also cancels it.
    LaunchedEffect(path) {
        // The extraction runs on the IO dispatcher, and its result is written back on the effect's
        // coroutine, which triggers recomposition.
        state = withContext(Dispatchers.IO) {
            OfficeTextExtractor.extract(path)
        }
    }
    ViewerScaffold(
        title = file.name,
        onBack = onBack,
        onShare = { FileUris.shareFile(context, listOf(file)) },
        onOpenWithSystemApp = { FileUris.openFile(context, file) },
        modifier = modifier,
        filePath = path,
    ) {
        // Reading the state into a local val once lets the branches smart-cast it. Slides become
        // one card each, numbered from 1 (index 0 is "Slide 1"). A Document's paragraphs are
        // joined with blank lines into one card with no heading.
        when (val loaded = state) {
            null -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                BusyState("Reading document…")
            }
            is OfficePreview.Unsupported -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The action button opens the same system-app path that the scaffold offers.
                EmptyState(
                    title = "Can't preview this file",
                    description = "Fylo can preview .pptx and .docx text. Open this one in another app for full layout.",
                    modifier = Modifier.fillMaxSize(),
                    actionLabel = "Open with system app",
                    onAction = { FileUris.openFile(context, file) },
                )
            }
            is OfficePreview.Slides -> OfficeList(
                banner = "Text preview of ${loaded.slides.size} slides · open with the system app for full layout.",
                items = loaded.slides.mapIndexed { i, text -> "Slide ${i + 1}" to text },
            )
            is OfficePreview.Document -> OfficeList(
                banner = "Text preview · open with the system app for full layout.",
                items = listOf(null to loaded.paragraphs.joinToString(separator = "\n\n")),
            )
        }
    }
}

/**
 * Each item is a heading and body pair. A null heading drops the heading text, so the body is all
 * that shows.
 */
@Composable
fun OfficeList(banner: String, items: List<Pair<String?, String>>) {
    val c = MaterialTheme.colorScheme
    val t = MaterialTheme.typography
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = Spacing.md, top = Spacing.sm, end = Spacing.md, bottom = Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The banner is its own lazy item, outside itemsIndexed, so card indices start at 0 with
        // the first card.
        item {
            Text(
                text = banner,
                style = t.labelMedium,
                color = c.onSurfaceVariant,
                modifier = Modifier.padding(
                    start = Spacing.xs,
                    top = Spacing.xs,
                    bottom = Spacing.sm,
                ),
            )
        }
        // Each card's shape is chosen from its index among items.size cards.
        itemsIndexed(items) { index, (heading, body) ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = pillShape(index, items.size),
                color = c.surfaceContainerLow,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(Spacing.md),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (heading != null) {
                        Text(
                            text = heading,
                            style = t.titleSmall,
                            color = c.primary,
                            modifier = Modifier.padding(bottom = Spacing.sm),
                        )
                    }
                    // Only the body can be selected and copied. The heading sits outside this
                    // container.
                    SelectionContainer {
                        // A blank or whitespace-only body is replaced with the placeholder text,
                        // so the card is never empty.
                        Text(
                            text = body.ifBlank { "(no text on this slide)" },
                            style = t.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}
