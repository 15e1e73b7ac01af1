/*
 * Shows a fixed set of help topics as grouped cards under a top app bar whose back button calls
 * onBack. The topic list is remembered, so it is built once while HelpScreen stays in composition.
 * Scaffold supplies insets that the LazyColumn adds to NotebookSpacing padding, so rows start
 * below the bar. Each HelpTopicRow gets its index and the list size, which groupedItemShape uses
 * to pick a shape for that row's place in the group.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.PrivacyTip
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons

/**
 * Static list of help topics under a top bar whose back action calls onBack.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
public fun HelpScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no keys, remember keeps this list across recompositions, and it is rebuilt only when
    // the screen leaves and re-enters composition.
    val topics = remember {
        // Eight topics, each with an icon, a title and a body. Two of them reuse AutoAwesome and
        // two reuse Science.
        listOf(
            HelpTopic(Icons.Rounded.Storage, "Storage & providers", "Home › Add storage location opens Android's folder picker for SD cards, USB/OTG and document providers. Fylo remembers the folder grant you approve."),
            HelpTopic(Icons.Rounded.AutoAwesome, "Search, auto-tags & suggestions", "Tap the sparkle in Search to inspect bounded document text plus on-device image OCR and labels. Image auto-tags can suggest a sanitized filename, but Fylo never renames until you confirm the standard Rename dialog."),
            HelpTopic(Icons.Rounded.Science, "Optional local AI models", "AI file indexing and every plugin are off by default. Installing a model does not grant indexing or chat consent. MiniLM/TinyCLIP indexes, attached-PDF chat data, and model files have separate controls; deleting any of them never deletes your source files."),
            HelpTopic(Icons.Rounded.AutoAwesome, "Plugins, PDF chat & image enhancement", "Tools › Plugins lists only compile-time-known integrations. Qwen PDF chat uses the verified Qwen and MiniLM models with the source-vendored, CPU-only llama.cpp b9964 runtime on supported ARM64 devices; unsupported or failed runtime states are shown honestly and never replaced with a fake answer. Real-ESRGAN saves a new image and never overwrites the source. VLC handoff opens only the selected video in the separate VLC app."),
            HelpTopic(Icons.Rounded.Archive, "Archives & transfers", "Select files to create a ZIP. AES-256 adds a password; filename protection uses neutral payload names restored by Fylo. Transfers continue from the Transfers screen."),
            HelpTopic(Icons.Rounded.Cloud, "Remote & Drive", "Network supports SMB/FTP file actions. Drive works through Android's folder picker; optional native authorization requests only drive.file and verifies access before showing Connected."),
            HelpTopic(Icons.Rounded.Science, "Experimental features", "Settings › Experimental features contains real performance, offline discovery, diagnostics and benchmark controls. Unsupported model, SQL, regex and root ideas are clearly gated."),
            HelpTopic(Icons.Rounded.PrivacyTip, "Privacy", "File search, previews, OCR and content extraction run on-device. Manage on PC stays on your local network and only exposes locations you enable."),
        )
    }
    // The Scaffold's content lambda receives padding that covers the top bar, and the list below
    // adds that padding to its own insets.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                // The bar sits inside TopBarContainer and takes its colors from topBarColors, so
                // it matches other bars built the same way.
                TopAppBar(
                    title = { Text("Help") },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            // AutoMirrored flips the arrow in right-to-left layouts. The "Back"
                            // description is what screen readers announce for the button.
                            Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = NotebookSpacing.gutter,
                top = paddingValues.calculateTopPadding() + NotebookSpacing.topInset,
                end = NotebookSpacing.gutter,
                bottom = paddingValues.calculateBottomPadding() + NotebookSpacing.bottomInset,
            ),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Items are addressed by index rather than by object so that each row knows its
            // position and the total count for its shape.
            items(topics.size) { index -> HelpTopicRow(topic = topics[index], index = index, size = topics.size) }
        }
    }
}

/**
 * Draws one topic as a card: a cookie-shaped icon badge on the left, with the title and body
 * stacked on the right.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun HelpTopicRow(topic: HelpTopic, index: Int, size: Int) {
    // Remembering the PolygonShape avoids building a new shape on every recomposition of the row.
    val iconShape = remember { PolygonShape(MaterialShapes.Cookie9Sided) }
    // Row shape depends on the row's position within the list of topics
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = groupedItemShape(index, size),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        // Top alignment keeps the icon level with the title when the body wraps onto several
        // lines.
        Row(modifier = Modifier.fillMaxWidth().padding(NotebookSpacing.gutter), horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.itemGap), verticalAlignment = Alignment.Top) {
            // The inner Surface clips and fills the badge with the polygon shape in
            // primaryContainer color.
            Surface(shape = iconShape, color = MaterialTheme.colorScheme.primaryContainer) {
                // A fixed 48.dp box gives every badge the same size whatever the icon's own size.
                Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    // Null contentDescription marks the icon as decorative, because the title
                    // beside it already names the topic.
                    Icon(imageVector = topic.icon, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
                }
            }
            // weight(1f) gives the text column all width left after the badge, so long bodies wrap
            // instead of overflowing.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(NotebookSpacing.lineGap)) {
                Text(text = topic.title, style = MaterialTheme.typography.titleMedium)
                // The body uses onSurfaceVariant so it reads as secondary to the title above it.
                Text(
                    text = topic.body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
