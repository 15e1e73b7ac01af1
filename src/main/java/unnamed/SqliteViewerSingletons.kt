/*
 * Holds the fixed icon and spacer content used by the SQLite viewer screens as composable lambdas
 * in one object. Each lambda is created once when the object is first used, and that same instance
 * is reused on every recomposition instead of being rebuilt.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object SqliteViewerSingletons {
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    /**
     * The content descriptions here are what accessibility services announce for the row-paging
     * buttons.
     */
    val previousRowsIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous rows")
    }

    val nextRowsIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next rows")
    }

    /**
     * As a RowScope extension, this lambda can only be invoked from inside a Row's content.
     */
    val rowSpacer: @Composable RowScope.() -> Unit = {
        Spacer(modifier = Modifier.size(Spacing.sm))
    }
}
