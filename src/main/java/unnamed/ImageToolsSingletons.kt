/*
 * Holds fixed Compose content lambdas for the image tools screens (a title, back-arrow icons and
 * text-field labels); as object properties, each lambda is built once and the same instance is
 * passed wherever it is used.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ImageToolsSingletons {
    val imageToolsTitle: @Composable () -> Unit = {
        Text("Image tools", style = MaterialTheme.typography.titleLargeEmphasized)
    }

    val backButton: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }

    /**
     * Draws the same icon and description as backButton; only the named argument differs.
     */
    val backButtonAlt: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * The labels are plain Text with no style, unlike the title.
     */
    val widthLabel: @Composable () -> Unit = { Text("Width (px)") }
    val heightLabel: @Composable () -> Unit = { Text("Height (px)") }
    val watermarkTextLabel: @Composable () -> Unit = { Text("Watermark text") }
    val columnsLabel: @Composable () -> Unit = { Text("Columns (blank = auto)") }
    val namePrefixLabel: @Composable () -> Unit = { Text("Name prefix") }
    val startNumberLabel: @Composable () -> Unit = { Text("Start number") }
    val digitsLabel: @Composable () -> Unit = { Text("Digits (e.g. 3 → 001)") }
}
