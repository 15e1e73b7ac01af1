package unnamed

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Holds a screen's top bar (and whatever a screen stacks under it) in the Scaffold's topBar slot.
 */
@Composable
fun TopBarContainer(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(modifier = modifier) {
        content()
    }
}
