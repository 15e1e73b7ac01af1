/*
 * Holds fixed composable lambdas for the PDF tools screens: titles, back and reorder icons, field
 * labels and input hints. Each is created once as a property of a singleton object, so every use
 * refers to the same lambda instance.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas used by the PDF tools screens.
 */
object PdfToolsComposables {
    val titleLambda: @Composable () -> Unit = { Text("PDF tools", style = MaterialTheme.typography.titleLarge) }
    /**
     * AutoMirrored icons flip horizontally in right-to-left layouts, so the back arrow points the
     * right way there.
     */
    val backIconLambda: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
    /**
     * Hint shows pages as comma-separated single numbers and dash ranges.
     */
    val pageRangeHintLambda: @Composable () -> Unit = { Text("e.g. 1-3, 5, 8") }
    val newPageOrderLambda: @Composable () -> Unit = { Text("New page order") }
    /**
     * Renders the same icon and description as backIconLambda.
     */
    val backIconAltLambda: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
    val pageOrderHintLambda: @Composable () -> Unit = { Text("e.g. 3, 1, 2, 4") }
    val watermarkTextLambda: @Composable () -> Unit = { Text("Watermark text") }
    /**
     * Icons.Default is the filled set and is not mirrored for right-to-left layouts.
     */
    val moveUpLambda: @Composable () -> Unit = { Icon(Icons.Default.ArrowUpward, "Move up") }
    val moveDownLambda: @Composable () -> Unit = { Icon(Icons.Default.ArrowDownward, "Move down") }
    val removeLambda: @Composable () -> Unit = { Icon(Icons.Default.Close, "Remove") }
    val pagesPerPartLambda: @Composable () -> Unit = { Text("Pages per part") }
}
