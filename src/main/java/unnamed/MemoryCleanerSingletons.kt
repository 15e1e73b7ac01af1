package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas of the memory cleaner screen, each built once.
 */
object MemoryCleanerSingletons {
    val titleText: @Composable () -> Unit = {
        // The title uses the string resource and the emphasized large title style.
        Text(stringResource(ResourceIds.memoryCleanerTitle), style = MaterialTheme.typography.titleLargeEmphasized)
    }
    val actionIcon: @Composable () -> Unit = {
        // The icon gets a content description from resources, so it is announced to
        // accessibility services.
        Icon(Icons.Default.Info, stringResource(ResourceIds.actionIconDescription))
    }
    val decorativeIcon: @Composable () -> Unit = {
        // The null content description leaves this icon without a spoken label.
        Icon(Icons.Default.CleaningServices, null)
    }
    val paddedLabel: @Composable () -> Unit = {
        // The 10 by 4 padding is the only thing that separates this label from plain text.
        Text(
            stringResource(ResourceIds.paddedLabelText),
            Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
    val navigationIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(ResourceIds.navigationIconDescription))
    }
    val paddedIcon: @Composable () -> Unit = {
        // This is the only icon here with a modifier, padded by 3.5dp.
        Icon(Icons.Default.Check, null, Modifier.padding(3.5.dp))
    }
    val primaryActionText: @Composable RowScope.() -> Unit = {
        Text(stringResource(ResourceIds.primaryActionLabel))
    }
    val secondaryActionText: @Composable RowScope.() -> Unit = {
        // This mirrors primaryActionText and differs only in its label resource.
        Text(stringResource(ResourceIds.secondaryActionLabel))
    }
}
