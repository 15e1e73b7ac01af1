/*
 * Shows the automation screen: a Scaffold whose content is either a Pro pitch or a lazy list of
 * intro, template chips, rule cards and the run log, followed by up to three dialogs drawn outside
 * the Scaffold. The entitlement, rules, logs and running-rule id are flows from the app container,
 * collected with the lifecycle. Four remembered states drive the dialogs: previewState with
 * problemState for a dry run's result, selectedLogState for a past run's entries and
 * selectedRuleState for delete confirmation; each dialog shows while its state is non-null and
 * clears it on dismiss. runNow launches a real run and turns the returned log into a snackbar
 * message.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * The automation rules: each rule with its switch, dry run, run now and edit; the templates a new
 * rule can start from; and the log of past runs, each of which can be undone. Automation is a Pro
 * feature: without the entitlement the screen only explains that and offers Pro.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class, ExperimentalLayoutApi::class)
@Composable
fun AutomationScreen(
    onBack: () -> Unit,
    onEditRule: (ruleId: String?, templateId: String?) -> Unit,
    onOpenPro: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every dependency of the screen comes from this container; engine is the object whose rules,
    // logs, runningRuleId and deleteRule are used below.
    val container = LocalAppContainer.current
    val engine = container.fileSearch
    val isPro by container.billingClient.isEntitled().collectAsStateWithLifecycle()
    val rules by engine.rules.collectAsStateWithLifecycle()
    // The log and running-rule states are kept as State holders rather than unwrapped with by, so
    // the holders themselves can be handed to the row builders below.
    val logsState = engine.logs.collectAsStateWithLifecycle()
    val runningState = engine.runningRuleId.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val host = remember { SnackbarHostState() }
    // problemState is only read by the preview dialog, where a non-null value replaces the entry
    // list with an error text.
    val problemState = remember { mutableStateOf<PlanStatus?>(null) }
    val previewState = remember { mutableStateOf<Pair<Rule, RunLog>?>(null) }
    val selectedRuleState = remember { mutableStateOf<Rule?>(null) }
    val selectedLogState = remember { mutableStateOf<RunLog?>(null) }

    // The three dialogs at the end are composed after the Scaffold whatever its content, so they
    // show over either the pitch or the list.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = AutomationScreenComposables.titleText,
                    navigationIcon = { IconButton(onClick = onBack, content = AutomationScreenComposables.iconOnly) },
                    actions = {
                        if (logsState.value.isNotEmpty()) {
                            IconButton(onClick = ClearLogsAction(engine)) {
                                Icon(Icons.Filled.ClearAll, contentDescription = "Clear run log")
                            }
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        floatingActionButton = {
            if (isPro) {
                ExtendedFloatingActionButton(
                    onClick = { onEditRule(null, null) },
                    icon = AutomationScreenComposables.actionIcon,
                    text = { Text(stringResource(ResourceIds.newRule)) },
                )
            }
        },
        snackbarHost = { SnackbarHost(host) },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        if (!isPro) {
            Column(
                Modifier.fillMaxSize().padding(padding).padding(NotebookSpacing.medium),
                verticalArrangement = Arrangement.spacedBy(NotebookSpacing.medium),
            ) {
                Surface(shape = NotebookShapes.card, color = MaterialTheme.colorScheme.secondaryContainer) {
                    AutomationScreenComposables.rowPair()
                }
                Button(onClick = onOpenPro, content = AutomationScreenComposables.leadingIcon)
            }
            // Ends the content lambda early, so without Pro the list below is never composed.
            return@Scaffold
        }
        // Positional formats for String.format: for example, a run with 3 done and 2 failed gives
        // "3 done, 2 failed".
        val doneFormat = "%1\$d files done"
        val failedFormat = "%1\$d done, %2\$d failed"
        val undoFormat = "%1\$d undone, %2\$d left as they are"
        // Adds 96dp below the scaffold's bottom inset so the last row can scroll clear of the
        // floating button.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = NotebookSpacing.gutter,
                top = padding.calculateTopPadding() + NotebookSpacing.topInset,
                end = NotebookSpacing.gutter,
                bottom = padding.calculateBottomPadding() + 96.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            item(key = "intro", content = AutomationScreenComposables.leadingBar)
            item(key = "templates") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small)) {
                    ruleTemplateIds.forEach { id ->
                        val template = remember(id) { templateRule(id) }
                        // The chips never show as selected; a tap just opens the editor seeded
                        // from that template.
                        FilterChip(
                            selected = false,
                            onClick = { onEditRule(null, id) },
                            label = { Text(template?.name ?: id) },
                        )
                    }
                }
            }
            // Built again whenever the list content recomposes, taking the current rules together
            // with the scope, the run messages, the callbacks and the state holders it may need.
            val ruleRows = RuleItemContent(
                rules, engine, scope,
                doneFormat, failedFormat, "Nothing to do", "Couldn't run: %1\$s",
                onEditRule, runningState, problemState, previewState, host, selectedRuleState,
            )
            // The rule_ and log_ prefixes keep rule and log keys apart from each other and from
            // the fixed item keys, since every key in one LazyColumn must be unique; keying by id
            // lets a row keep its state when rules move.
            items(rules.size, key = { "rule_" + rules[it].id }) { index -> with(ruleRows) { renderItem(index) } }
            val logs = logsState.value
            // The heading and the log rows are only added when there is at least one log.
            if (logs.isNotEmpty()) {
                item(key = "logs") {
                    Text(
                        "Run log",
                        Modifier.padding(start = NotebookSpacing.smallSpacing(), top = NotebookSpacing.medium, bottom = NotebookSpacing.small),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                val logRows = LazyIndexedItemContent(logs, scope, engine, undoFormat, logsState, selectedLogState, host)
                items(logs.size, key = { "log_" + logs[it].id }) { index -> with(logRows) { renderIndexedItem(index) } }
            }
        }
    }

    // The preview dialog draws from a Pair of the rule and its dry-run log; only Close is offered,
    // and it clears the pair but leaves problemState as it is.
    previewState.value?.let { (rule, log) ->
        AlertDialog(
            onDismissRequest = { previewState.value = null },
            confirmButton = { TextButton(onClick = { previewState.value = null }) { Text("Close") } },
            title = { Text(rule.name) },
            text = {
                val problem = problemState.value
                when {
                    // A problem takes precedence over the log, so an empty log with a problem
                    // shows the problem's label rather than the no-matches text.
                    problem != null -> Text(stringResource(previewErrorLabel(problem)))
                    log.entries.isEmpty() -> Text(stringResource(ResourceIds.previewNoMatches))
                    else -> RunEntryList(log)
                }
            },
        )
    }
    // Lists one past run's entries using the same renderer as the preview.
    selectedLogState.value?.let { log ->
        AlertDialog(
            onDismissRequest = { selectedLogState.value = null },
            confirmButton = { TextButton(onClick = { selectedLogState.value = null }) { Text("Close") } },
            title = { Text(log.ruleName) },
            text = { RunEntryList(log) },
        )
    }
    // The rule state is cleared before deleteRule is called, so the dialog closes even if the
    // deletion takes effect later.
    selectedRuleState.value?.let { rule ->
        AlertDialog(
            onDismissRequest = { selectedRuleState.value = null },
            confirmButton = {
                TextButton(onClick = {
                    selectedRuleState.value = null
                    engine.deleteRule(rule.id)
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { selectedRuleState.value = null }) { Text("Cancel") } },
            title = { Text("Delete rule?") },
            text = { Text(stringResource(ResourceIds.deleteRuleMessage, rule.name)) },
        )
    }
}

/** The text of a title state: here the id of the rule that is running, or null. */
fun readTitleText(state: State<String?>): String? = state.value

/**
 * Returns the log list that is current at the moment of the call.
 */
fun readLogs(state: State<List<RunLog>>): List<RunLog> = state.value

/**
 * Setting null removes the error text from the preview dialog, so its entry list or no-matches
 * text shows instead.
 */
fun setProblem(state: MutableState<PlanStatus?>, problem: PlanStatus?) {
    state.value = problem
}

/**
 * A non-null pair opens the preview dialog; null closes it.
 */
fun setPreview(state: MutableState<Pair<Rule, RunLog>?>, preview: Pair<Rule, RunLog>?) {
    state.value = preview
}

/**
 * A non-null log opens the entry dialog for that run; null closes it.
 */
fun setSelectedLog(state: MutableState<RunLog?>, log: RunLog?) {
    state.value = log
}

/**
 * Runs [rule] for real and reports the outcome: [doneFormat] takes the done count, [failedFormat]
 * the done and failed counts, [emptyText] stands for a run with nothing to do and [errorFormat]
 * takes the error's message.
 */
fun runNow(
    scope: CoroutineScope,
    engine: AutomationEngine,
    host: SnackbarHostState,
    doneFormat: String,
    failedFormat: String,
    emptyText: String,
    errorFormat: String,
    rule: Rule,
) {
    // Runs in the given scope, so leaving the screen cancels a run that is still in progress.
    scope.launch {
        val message = try {
            val log = engine.run(rule, false)
            when {
                log.entries.isEmpty() -> emptyText
                // Any pending entry picks the failed format; for example, doneCount 4 and
                // pendingCount 1 give "4 done, 1 failed" with the screen's format.
                log.pendingCount > 0 -> String.format(failedFormat, log.doneCount, log.pendingCount)
                else -> String.format(doneFormat, log.doneCount)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled run leaves the coroutine without a
            // snackbar, instead of being reported as an error.
            throw e
        } catch (e: Exception) {
            // An exception with no message still fills the slot, with an empty string: "Couldn't
            // run: " with the screen's format.
            String.format(errorFormat, e.message.orEmpty())
        }
        // showSnackbar suspends until the snackbar is dismissed, which keeps this coroutine alive
        // until then.
        host.showSnackbar(message)
    }
}

/** The short explanation above the rules. */
@Composable
fun IntroPlain() {
    // Plain text with fixed padding; it takes no state.
    Text(
        "Rules watch a folder and move, copy, rename, tag or delete the files that match. Start from a template or a new rule.",
        Modifier.padding(horizontal = NotebookSpacing.smallSpacing(), vertical = NotebookSpacing.small),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * One rule: its name, folder and schedule with its switch; a dry run, a real run and an edit.
 * [running] marks the rule being run; while any rule runs ([busy]) nothing else can be started.
 */
@Composable
fun RuleCard(
    rule: Rule,
    running: Boolean,
    busy: Boolean,
    onToggle: (Boolean) -> Unit,
    onDryRun: () -> Unit,
    onRunNow: () -> Unit,
    onEdit: () -> Unit,
    onSelect: () -> Unit,
) {
    // A tap anywhere on the card calls onSelect; the running rule is drawn in the secondary
    // container colour.
    Surface(
        onClick = onSelect,
        modifier = Modifier.fillMaxWidth(),
        shape = NotebookShapes.card,
        color = if (running) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(Modifier.padding(NotebookSpacing.medium), verticalArrangement = Arrangement.spacedBy(NotebookSpacing.small)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(rule.name, style = MaterialTheme.typography.titleMedium)
                    // Joins the folder's last path segment, the action label and the schedule
                    // label with middle dots, all on one line that is cut off with an ellipsis;
                    // for example, a source of /storage/emulated/0/Download shows as "Download".
                    Text(
                        File(rule.source).name + " \u00b7 " + stringResource(actionKindLabel(rule.action.kind)) +
                            " \u00b7 " + stringResource(triggerTypeLabel(rule.schedule.kind)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The switch only reports the new value; the card shows rule.enabled as it was
                // given and changes nothing itself.
                Switch(checked = rule.enabled, onCheckedChange = onToggle)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small)) {
                // Preview and Run now are both disabled while any rule runs, while the edit button
                // stays enabled.
                OutlinedButton(onClick = onDryRun, enabled = !busy) {
                    Icon(Icons.Filled.Visibility, contentDescription = null)
                    Text("  Preview")
                }
                Button(onClick = onRunNow, enabled = !busy) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null)
                    Text("  Run now")
                }
                IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = "Edit") }
            }
        }
    }
}

/** One past run: when, which rule, how many files; undo while it can still be undone. */
@Composable
fun LogRow(log: RunLog, shape: Shape, onOpen: () -> Unit, onUndo: () -> Unit) {
    // A tap opens the run's details through onOpen; the undo button is a separate target inside
    // the row.
    Surface(onClick = onOpen, modifier = Modifier.fillMaxWidth(), shape = shape, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Row(Modifier.padding(horizontal = NotebookSpacing.medium, vertical = NotebookSpacing.small), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(log.ruleName, style = MaterialTheme.typography.bodyLarge)
                // Builds the subtitle from the run's start time and counts: doneCount 3,
                // pendingCount 1 and dryRun true give "… · 3 done, 1 failed · preview", and a
                // non-zero undoneAt adds "· undone".
                Text(
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(log.startedAt)) +
                        " \u00b7 ${log.doneCount} done" + (if (log.pendingCount > 0) ", ${log.pendingCount} failed" else "") +
                        (if (log.dryRun) " \u00b7 preview" else "") + (if (log.undoneAt != 0L) " \u00b7 undone" else ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The undo button only appears while hasUndoableEntries is true.
            if (log.hasUndoableEntries) {
                IconButton(onClick = onUndo) { Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = "Undo") }
            }
        }
    }
}

@Composable
private fun RunEntryList(log: RunLog) {
    // The list scrolls inside a height capped at 360dp, so a long run doesn't push the dialog's
    // buttons off screen.
    Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
        // Shows at most the first 200 entries. DELETE and TAG entries show their kind in lower
        // case in place of a target, an error is appended in parentheses, and failed entries use
        // the error colour.
        log.entries.take(200).forEach { entry ->
            Text(
                File(entry.source).name + " \u2192 " + (if (entry.kind == OpKind.DELETE || entry.kind == OpKind.TAG) entry.kind.name.lowercase() else entry.target) +
                    (entry.error?.let { " ($it)" } ?: ""),
                color = if (entry.ok) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
