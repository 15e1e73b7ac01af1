/*
 * Shows a modal bottom sheet for a long-running operation, with a mode icon, a title, a wavy
 * progress bar, an optional message and Cancel plus optional Background buttons. OperationSheet is
 * the general sheet, and DeleteProgressSheet fills it with delete-specific strings. The sheet
 * ignores dismiss requests, so it closes only when the caller stops composing it, typically after
 * onCancel or onBackground.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A null progress shows an indeterminate bar, and a null onBackground hides the Background button.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable

fun OperationSheet(
    transferMode: ProgressKind,
    title: String,
    message: String?,
    progress: Float?,
    onCancel: () -> Unit,
    onBackground: (() -> Unit)? = null
) {
    // The sheet cannot be swiped away while the operation runs
    val sheetState =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { newValue -> newValue != SheetValue.Hidden }
        )


    // The empty handler means back presses and scrim taps do nothing; with confirmValueChange
    // rejecting Hidden, swipes can't hide the sheet either.
    ModalBottomSheet(
        onDismissRequest = { },
        sheetState = sheetState,
        shape = AppShapes.bottomSheet
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.horizontalPadding)
                .padding(bottom = Spacing.bottomPadding),
            verticalArrangement = Arrangement.spacedBy(Spacing.itemSpacing),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.itemSpacing),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Mode icon
                Icon(

                    transferMode.icon, null, modifier = Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary
                )

                Text(text = title, style = MaterialTheme.typography.titleLargeEmphasized)
            }

            // Progress bar — determinate when progress is known, indeterminate otherwise
            if (progress != null) {
                // Out-of-range fractions are pinned before drawing, so 1.3 renders as a full bar
                // and -0.2 as an empty one.
                LinearWavyProgressIndicator(progress = { clampProgress(progress) }, modifier = Modifier.fillMaxWidth())
            } else {
                LinearWavyProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            // Secondary message
            if (!message.isNullOrBlank()) {
                // Long messages are cut to two lines with an ellipsis; a null or blank message
                // adds no row and no extra spacing.
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            // Action buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Without this button, Cancel is the Row's only child, and SpaceBetween then
                // places it at the start edge rather than the end.
                if (onBackground != null) {
                    TextButton(
                        onClick = onBackground,



                        ) {
                        Text(text = "Background")
                    }
                }



                TextButton(
                    onClick = onCancel,



                    ) {
                    Text(text = "Cancel")
                }
            }
        }
    }
}

/**
 * Always passes null progress, so the bar stays indeterminate, and omits onBackground, so Cancel
 * is the only button.
 */
@Composable
fun DeleteProgressSheet(
    state: DeleteProgressState,
    onCancel: () -> Unit
) {
    OperationSheet(
        transferMode = ProgressKind.DELETE,
        title = stringResource(
            if (state.isAlternateTitle) ResourceIds.deleteProgressTitleAlternate else ResourceIds.deleteProgressTitle
        ),
        message = stringResource(ResourceIds.deleteProgressMessage, state.messageArgument),
        progress = null,
        onCancel = onCancel
    )
}

/**
 * Values already inside 0 to 1 pass through unchanged, for example 0.45 stays 0.45.
 */
private fun clampProgress(progress: Float): Float {
    return progress.coerceIn(0f, 1f)
}
