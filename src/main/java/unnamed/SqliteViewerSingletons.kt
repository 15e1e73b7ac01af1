package unnamed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each lambda is built once in this object, so every caller shares the same instance instead of
 * creating a new one.
 */
internal object SqliteViewerSingletons {
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = do0.a(xa9.a),
            contentDescription = "Back",
        )
    }

    val previousRowsIcon: @Composable () -> Unit = {
        Icon(yl2.a(za9.a), "Previous rows")
    }

    val nextRowsIcon: @Composable () -> Unit = {
        Icon(zl2.a(za9.a), "Next rows")
    }

    val rowSpacer: @Composable wsa.() -> Unit = {
        Spacer(modifier = Modifier.size(Spacing.sm))
    }
}
