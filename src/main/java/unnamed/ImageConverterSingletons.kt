package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas for the image converter screen's title text and back icon.
 */
internal object ImageConverterSingletons {
    val imageConverterTitle: @Composable () -> Unit = { Text("Image converter", style = AppTheme.typography.titleLarge) }
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
}
