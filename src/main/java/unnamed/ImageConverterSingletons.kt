package unnamed

import androidx.compose.runtime.Composable

/**
 * Composable lambdas for the image converter screen's title text and back icon.
 */
internal object ImageConverterSingletons {
    val imageConverterTitle: @Composable () -> Unit = { Text("Image converter", style = AppTheme.typography.titleLarge) }
    val backIcon: @Composable () -> Unit = { Icon(FilledIcons.ArrowBack, "Back") }
}
