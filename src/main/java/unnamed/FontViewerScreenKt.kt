/*
 * Shows a font file as a scrollable specimen sheet. The file is probed once per path and turned
 * into a FontFamily only if that probe succeeds. The family is used in a pangram card,
 * character-set rows and a run of fixed-size lines. A floating slider at the bottom drives one
 * remembered size, which only the pangram card reads. If the probe fails, the body shows an empty
 * state that offers the same open-with-system-app action as the scaffold.
 */
package unnamed

import android.graphics.Typeface
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

@Composable
fun FontViewerScreen(
    path: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on path, like the probe and family below, so all three are rebuilt together when a
    // different file is shown.
    val entry = remember(path) { fileItemFromPath(path) }
    // Probe the file with Typeface first so a broken font shows the empty state
    val canLoadFont = remember(path) {
        // Any exception from createFromFile, or a null result, yields false, so an unreadable file
        // never reaches the Compose Font constructor below.
        runCatching { Typeface.createFromFile(File(path)) }.getOrNull() != null
    }
    val fontFamily: FontFamily? = remember(path) {
        // This is built only after a successful probe, and a null family is what selects the empty
        // state further down.
        if (canLoadFont) FontFamily(Font(File(path))) else null
    }
    // Not keyed on path, so the chosen size survives recompositions and is kept if the path
    // changes within the same composition; it starts at 24 sp.
    var fontSize by remember { mutableFloatStateOf(24f) }

    ViewerScaffold(
        title = entry.name,
        onBack = onBack,
        onShare = { FileUris.share(context, listOf(entry)) },
        onOpenWithSystemApp = { FileUris.openWithSystemApp(context, entry) },
        modifier = modifier,
    ) {
        if (fontFamily == null) {
            EmptyState(
                title = "Can't preview this font",
                description = "It may be corrupt or an unsupported format. You can open it in another app.",
                modifier = Modifier.fillMaxSize(),
                actionLabel = "Open with system app",
                onAction = { FileUris.openWithSystemApp(context, entry) },
            )
            // Ends the content lambda early, so the preview layout below is never composed for a
            // font that failed to load.
            return@ViewerScaffold
        }
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            // The 120 dp bottom padding leaves room for the size bar overlaid at the bottom of the
            // Box, so the last rows can scroll clear of it.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = NotebookSpacing.large,
                    top = NotebookSpacing.medium,
                    end = NotebookSpacing.large,
                    bottom = 120.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(NotebookSpacing.medium),
            ) {
                item {
                    Text(
                        text = entry.name,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                item {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .shadow(
                                elevation = 28.dp,
                                shape = NotebookShapes.large,
                                clip = false,
                                ambientColor = MaterialTheme.colorScheme.scrim,
                                spotColor = MaterialTheme.colorScheme.scrim,
                            ),
                        shape = NotebookShapes.large,
                        color = MaterialTheme.colorScheme.surfaceContainer,
                    ) {
                        // This is the only sample tied to the slider; moving the slider recomposes
                        // this text at the new size.
                        Text(
                            text = "The quick brown fox jumps over the lazy dog",
                            modifier = Modifier.padding(NotebookSpacing.medium),
                            fontSize = fontSize.sp,
                            fontFamily = fontFamily,
                        )
                    }
                }
                item {
                    SampleRow(
                        label = "Uppercase",
                        sample = "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
                        fontFamily = fontFamily,
                    )
                }
                item {
                    SampleRow(
                        label = "Lowercase",
                        sample = "abcdefghijklmnopqrstuvwxyz",
                        fontFamily = fontFamily,
                    )
                }
                item {
                    SampleRow(
                        label = "Numbers",
                        sample = "0123456789",
                        fontFamily = fontFamily,
                    )
                }
                item {
                    SampleRow(
                        label = "Symbols",
                        sample = "!@#$%^&*()_+-=[]{};:'\",.<>/?",
                        fontFamily = fontFamily,
                    )
                }
                item {
                    HorizontalDivider()
                }
                // Five fixed-size lines are looked up by index, so index 3 gives a 36 sp row; they
                // ignore the slider.
                items(listOf(14, 18, 24, 36, 48).size) { index ->
                    val size = listOf(14, 18, 24, 36, 48)[index]
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "$size",
                            modifier = Modifier.padding(end = NotebookSpacing.small),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // maxLines 1 with an ellipsis cuts long lines off instead of wrapping them
                        // at the larger sizes.
                        Text(
                            text = "Almost before we knew it",
                            fontSize = size.sp,
                            fontFamily = fontFamily,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
            // Placed after the LazyColumn inside the Box, so it is drawn above the list; it spans
            // 92% of the width and sits the large spacing above the bottom edge.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = NotebookSpacing.large)
                    .fillMaxWidth(0.92f),
                shape = NotebookShapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                tonalElevation = 3.dp,
                shadowElevation = 10.dp,
            ) {
                Row(
                    modifier = Modifier.padding(
                        horizontal = NotebookSpacing.medium,
                        vertical = NotebookSpacing.extraSmall,
                    ),
                    horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // toInt truncates, so a slider value of 36.7 reads as "36 sp".
                    Text(
                        text = "${fontSize.toInt()} sp",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Values are continuous from 12 to 120 with no steps, and each change is
                    // written straight into fontSize.
                    Slider(
                        value = fontSize,
                        onValueChange = { fontSize = it },
                        modifier = Modifier.weight(1f),
                        valueRange = 12f..120f,
                    )
                }
            }
        }
    }
}

/**
 * Shows a label over a sample at a fixed 22 sp, independent of the slider; a null family leaves
 * the text style's own family in effect.
 */
@Composable
private fun SampleRow(label: String, sample: String, fontFamily: FontFamily?) {
    Column(verticalArrangement = Arrangement.spacedBy(NotebookSpacing.tiny)) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = sample,
            fontFamily = fontFamily,
            fontSize = 22.sp,
        )
    }
}
