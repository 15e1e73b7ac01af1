/*
 * Shows one Markdown file in three modes (rendered preview, raw source or an editable text field)
 * and writes edits back to the same path. The file is read once per path on the IO dispatcher into
 * the text state, and the preview blocks are parsed from that text. The top bar's actions switch
 * between Edit, Save and the preview/source toggle. Saving stores a snapshot through the
 * container's document parser and then writes the file; only if both succeed does the saved draft
 * become the new text. MarkdownBlockView draws a single parsed block and is used by the preview
 * list.
 */
package unnamed

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Preview
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Markdown viewer: a rendered preview of the file's [Block]s (tables, math and mermaid through
 * [MarkdownTable], [MathBlockView] and [MermaidBlockView]), its source, and an editor that saves
 * back to the file after keeping a version in [FileVersionStore].
 */
@Composable
fun MarkdownViewerScreen(
    path: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used to share or open the file and to show the save-failure toast.
    val context = LocalContext.current
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // Built once per path and used for the title, sharing and opening with another app.
    val entry = remember(path) { fileItemFromPath(path) }
    // Keyed on path so that opening a different file starts again from the loading state; null
    // means the read has not finished or has failed.
    var text by remember(path) { mutableStateOf<String?>(null) }
    var error by remember(path) { mutableStateOf<String?>(null) }
    // These three are not keyed on path, so the mode and the draft stay as they are if the same
    // screen is shown a different path.
    var showSource by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }

    // Restarts whenever the path changes and cancels a read still running for the old path.
    LaunchedEffect(path) {
        // runCatching keeps a missing or unreadable file from crashing the screen; a failure is
        // returned as a value and no text is set.
        val result = withContext(Dispatchers.IO) { runCatching { File(path).readText() } }
        text = result.getOrNull()
        // Exactly one of text and error is non-null after the read; an exception without a message
        // gets the fixed wording.
        error = result.exceptionOrNull()?.let { it.message ?: "This file can't be read." }
    }
    // Parsed again only when text changes; while loading, the empty string is parsed, but the body
    // shows the loader instead.
    val blocks = remember(text) { markdownToBlocks(text.orEmpty()) }

    ViewerScaffold(
        title = entry.name,
        onBack = onBack,
        onShare = { FileUris.share(context, listOf(entry)) },
        onOpenWithSystemApp = { FileUris.openWithSystemApp(context, entry) },
        modifier = modifier,
        actions = {
            if (editing) {
                // The draft is copied before the coroutine starts, so typing during the save does
                // not change what is written.
                IconButton(onClick = {
                    val newText = draft
                    scope.launch {
                        // The snapshot and the write share one runCatching, so a failing snapshot
                        // skips the write and the save counts as failed.
                        val saved = withContext(Dispatchers.IO) {
                            runCatching {
                                container.documentParser.snapshot(path)
                                File(path).writeText(newText)
                            }.isSuccess
                        }
                        // The preview reappears only after a successful write; on failure the
                        // editor stays open with the draft kept.
                        if (saved) {
                            text = newText
                            editing = false
                        } else {
                            // text is still non-null at this point, so the body keeps showing the
                            // editor and only the toast reports the failure.
                            error = "Couldn't save this file."
                            Toast.makeText(context, "Couldn't save this file.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Icon(Icons.Rounded.Save, contentDescription = "Save") }
            } else if (text != null) {
                // The draft starts from the current text each time editing begins.
                IconButton(onClick = { draft = text.orEmpty(); editing = true }) {
                    Icon(Icons.Rounded.Edit, contentDescription = "Edit")
                }
                // The icon shows the mode a tap switches to, not the current one.
                IconButton(onClick = { showSource = !showSource }) {
                    Icon(
                        if (showSource) Icons.Rounded.Preview else Icons.Rounded.Code,
                        contentDescription = if (showSource) "Preview" else "Source",
                    )
                }
            }
        },
        filePath = path,
    ) {
        // Copied to a local val so the when branches can smart-cast the delegated state.
        val current = text
        // Order matters: a read error comes first, then loading, then editing, which overrides
        // both source and preview.
        when {
            error != null && current == null -> EmptyState("Can't open this file", error.orEmpty(), Modifier.fillMaxSize())
            // Reached while text is null and no error has been set, that is, while the read is
            // still running.
            current == null -> Box(Modifier.fillMaxSize()) { LoadingState("Loading\u2026") }
            editing -> OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.fillMaxSize().padding(Spacing.medium),
                textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = CodeFontFamily),
            )
            // The raw text is scrolled as a whole, not as lazy items, so a very large file is laid
            // out in one piece.
            showSource -> Text(
                current,
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.medium),
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = CodeFontFamily),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(Spacing.medium),
            ) {
                // Each block is its own lazy item, so only visible blocks are composed.
                itemsIndexed(blocks) { _, block -> MarkdownBlockView(block) }
            }
        }
    }
}

/**
 * Heading levels 1 to 3 get their own styles; 4 and above share titleMedium, all SemiBold.
 */
@Composable
internal fun MarkdownBlockView(block: Block) {
    when (block) {
        is Block.Heading -> Text(
            rememberInlineMarkdown(block.text),
            modifier = Modifier.padding(top = Spacing.small, bottom = Spacing.extraSmall),
            style = when (block.level) {
                1 -> MaterialTheme.typography.headlineMedium
                2 -> MaterialTheme.typography.headlineSmall
                3 -> MaterialTheme.typography.titleLarge
                else -> MaterialTheme.typography.titleMedium
            }.copy(fontWeight = FontWeight.SemiBold),
        )
        is Block.Paragraph -> Text(rememberInlineMarkdown(block.text), style = MaterialTheme.typography.bodyLarge)
        is Block.Bullet -> Row(Modifier.padding(vertical = 2.dp)) {
            // An ordered item shows its number and a dot, for example 3 becomes "3."; otherwise a
            // bullet character.
            Text(if (block.ordered) "${block.number}." else "\u2022", style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.width(Spacing.small))
            Text(rememberInlineMarkdown(block.text), style = MaterialTheme.typography.bodyLarge)
        }
        is Block.Table -> MarkdownTable(block.header, block.aligns, block.rows)
        // Rule and Blank are matched as single objects, without is.
        Block.Rule -> HorizontalDivider(Modifier.padding(vertical = Spacing.small))
        is Block.Math -> MathBlockView(block.latex)
        is Block.Mermaid -> MermaidBlockView(block.source)
        is Block.Code -> Surface(
            modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.extraSmall),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHighest,
        ) {
            // softWrap is off and the text scrolls sideways, so a long code line stays on one line
            // and keeps its indentation.
            Text(
                block.text,
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(Spacing.medium),
                softWrap = false,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = CodeFontFamily),
            )
        }
        is Block.Quote -> Surface(
            modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.extraSmall),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            shape = RoundedCornerShape(8.dp),
        ) {
            // Quote text uses the muted onSurfaceVariant colour inside an outlined box.
            Column(Modifier.padding(Spacing.medium)) {
                Text(rememberInlineMarkdown(block.text), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // A blank block becomes a small vertical gap, not a text line.
        Block.Blank -> Spacer(Modifier.height(Spacing.small))
    }
}
