package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ToggleButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Bottom-sheet dialog for resolving file conflicts one at a time.
 *
 * @param conflicts  List of [FileConflict] items to resolve.
 * @param isMove     Whether the pending operation is a move.
 * @param onResolved Called with the resolution map once all conflicts are handled.
 * @param onDismiss  Called when the user dismisses the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun FileConflictSheet(
    conflicts: List<FileConflict>,
    isMove: Boolean,
    onResolved: (Map<String, ConflictDecision>) -> Unit,
    onDismiss: () -> Unit,
) {
    if (conflicts.isEmpty()) return

    // ── State ────────────────────────────────────────────────────
    var currentIndex by remember(conflicts) { mutableStateOf(0) }
    var applyToAll by remember(conflicts) { mutableStateOf(false) }
    val decisions = remember(conflicts) { mutableStateMapOf<String, ConflictDecision>() }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val currentConflict = conflicts.getOrNull(currentIndex) ?: return
    val remaining = conflicts.size - currentIndex

    // ── Helper: resolve + advance ────────────────────────────────

    /** Apply a decision to the current conflict (or all remaining when applyToAll). */
    fun resolve(decision: ConflictDecision) {
        if (applyToAll) {
            // Apply to current and every remaining conflict
            for (i in currentIndex until conflicts.size) {
                decisions[conflicts[i].sourcePath] = decision
            }
            onResolved(decisions.toMap())
            return
        }

        decisions[currentConflict.sourcePath] = decision

        if (currentIndex + 1 < conflicts.size) {
            currentIndex++
        } else {
            onResolved(decisions.toMap())
        }
    }

    // ── UI ───────────────────────────────────────────────────────
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = AppShapes.sheet,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding()
                .padding(horizontal = Spacing.sheetInset)
                .padding(bottom = Spacing.sheetInset),
            verticalArrangement = Arrangement.spacedBy(Spacing.itemGap),
        ) {
            // ── Header ───────────────────────────────────────────
            Text(
                text = stringResource(
                    if (currentConflict.isDirectory) R.string.conflict_title_folder else R.string.conflict_title_file,
                ),
                style = MaterialTheme.typography.titleLargeEmphasized,
            )
            Text(
                text = currentConflict.name,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (conflicts.size > 1) {
                Text(
                    text = "${currentIndex + 1} of ${conflicts.size}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }

            // ── Side-by-side cards ───────────────────────────────
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap),
            ) {
                SideCard(
                    label = stringResource(R.string.conflict_existing),
                    sizeBytes = currentConflict.existingSizeBytes,
                    dateModified = currentConflict.existingModified,
                    isDirectory = currentConflict.isDirectory,
                    modifier = Modifier.weight(1f),
                )
                SideCard(
                    label = stringResource(R.string.conflict_incoming),
                    sizeBytes = currentConflict.incomingSizeBytes,
                    dateModified = currentConflict.incomingModified,
                    isDirectory = currentConflict.isDirectory,
                    modifier = Modifier.weight(1f),
                    highlighted = true,
                )
            }

            // ── Warnings ─────────────────────────────────────────
            if (currentConflict.hasWarning) {
                Text(
                    text = stringResource(R.string.conflict_warning),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (currentConflict.isDirectory) {
                Text(
                    text = stringResource(R.string.conflict_folder_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Row 1 – Replace
            ChoiceRow(
                icon = Icons.Default.SwapHoriz,
                label = stringResource(R.string.conflict_replace),
                fillColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                onClick = { resolve(ConflictDecision.REPLACE) },
            )

            // Row 2 – Keep Both
            ChoiceRow(
                icon = Icons.AutoMirrored.Filled.DriveFileMove,
                label = stringResource(R.string.conflict_keep_both),
                fillColor = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                onClick = { resolve(ConflictDecision.KEEP_BOTH) },
            )

            // Row 3 – Skip
            ChoiceRow(
                icon = Icons.Default.SkipNext,
                label = stringResource(R.string.conflict_skip),
                fillColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = MaterialTheme.colorScheme.onSurface,
                onClick = { resolve(ConflictDecision.SKIP) },
            )

            // ── Apply-to-all ─────────────────────────────────────
            if (remaining > 1) {
                ToggleButton(
                    checked = applyToAll,
                    onCheckedChange = { applyToAll = it },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(
                        imageVector = Icons.Default.DoneAll,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(modifier = Modifier.size(ButtonDefaults.IconSpacing))
                    Text(
                        text = stringResource(R.string.conflict_apply_to_all, remaining),
                    )
                }
            }

            // ── Cancel ───────────────────────────────────────────
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(text = "Cancel")
            }
        }
    }
}

// ── Small helper: labelled info card ─────────────────────────────

/**
 * Compact info card showing file size and modification date for one side of a conflict.
 *
 * @param label Display label.
 * @param sizeBytes File size in bytes.
 * @param dateModified Modification time, formatted for display.
 * @param isDirectory If true a folder label is shown instead of the size.
 * @param modifier Modifier to apply.
 * @param highlighted If true the card uses the highlighted colours.
 */
@Composable
fun SideCard(
    label: String,
    sizeBytes: Long,
    dateModified: Long,
    isDirectory: Boolean,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
) {
    val accentColor = if (highlighted) {
        MaterialTheme.colorScheme.onTertiaryContainer
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    val bgColor = if (highlighted) {
        MaterialTheme.colorScheme.tertiaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceContainerHigh
    }

    Surface(
        modifier = modifier,
        shape = AppShapes.card,
        color = bgColor,
        contentColor = accentColor,
    ) {
        Column(
            modifier = Modifier.padding(Spacing.itemGap),
            verticalArrangement = Arrangement.spacedBy(Spacing.lineGap),
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = if (isDirectory) {
                    stringResource(R.string.conflict_folder)
                } else {
                    FormatHelper.formatFileSize(sizeBytes)
                },
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = FormatHelper.formatDateTime(dateModified),
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

// ── Helper: tappable colored choice row ──────────────────────────

/**
 * A single resolution-choice tile with an icon + label.
 *
 * @param icon Leading icon.
 * @param label Action text.
 * @param fillColor Tinted fill color.
 * @param contentColor Color of the icon and label.
 * @param onClick Click handler, run after the click feedback.
 */
@Composable
fun ChoiceRow(
    icon: ImageVector,
    label: String,
    fillColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    val clickFeedback = rememberClickFeedback()
    Surface(
        onClick = {
            clickFeedback()
            onClick()
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        shape = AppShapes.large,
        color = fillColor,
        contentColor = contentColor,
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = Spacing.rowInset),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(
                Spacing.rowGap,
                Alignment.CenterHorizontally,
            ),
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
            )
        }
    }
}

// ── Conflict gate ────────────────────────────────────────────────

@Composable
fun rememberConflictGate(): ConflictGate = remember { ConflictGate() }

/**
 * Checks the gate's pending request for conflicts. Without conflicts the request proceeds at once;
 * otherwise [FileConflictSheet] is shown and [onProceed] receives only the sources and decisions
 * that were not skipped.
 */
@Composable
fun ConflictGateHost(
    gate: ConflictGate,
    onProceed: (TransferRequest, Map<String, ConflictDecision>) -> Unit,
) {
    val request = gate.request ?: return

    LaunchedEffect(request) {
        val found = ConflictDetector.findConflicts(request.sources, request.destination)
        if (found.isEmpty()) {
            gate.clear()
            onProceed(request, emptyMap())
        } else {
            gate.showConflicts(found)
        }
    }

    val conflicts = gate.conflicts
    if (conflicts.isNotEmpty()) {
        FileConflictSheet(
            conflicts = conflicts,
            isMove = request.isMove,
            onResolved = { decisions ->
                gate.clear()
                val kept = request.sources.filter { decisions[it] != ConflictDecision.SKIP }
                if (kept.isNotEmpty()) {
                    onProceed(
                        request.copy(sources = kept),
                        decisions.filterValues { it != ConflictDecision.SKIP },
                    )
                }
            },
            onDismiss = { gate.clear() },
        )
    }
}
