package unnamed


import androidx.compose.ui.Modifier

/**
 * Combines this modifier with an [EnabledModifier] carrying [enabled].
 */
fun Modifier.enabled(enabled: Boolean): Modifier =
    this.then(EnabledModifier(enabled))
