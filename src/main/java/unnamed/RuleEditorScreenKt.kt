/*
 * Composes the editor screen for one automation rule: a source folder, file conditions joined by
 * all or any, one action and a trigger. RuleEditorScreen picks a stored rule, a template or a
 * fresh default, copies every field into its own remembered state, and turns that state back into
 * an AutomationRule through buildRule only when previewing or saving. Condition rows are
 * KeyedState objects that ConditionEditor and setConditionKind change in place, while the screen's
 * list holds their order and keys. TagChooser can create a tag in a coroutine and pass its id back
 * through onSelect. The repository is written only by save, the delete-action confirmation and the
 * delete-rule dialog, and each of these then calls onBack.
 */
@file:OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalMaterial3ExpressiveApi::class,
    ExperimentalLayoutApi::class,
)

package unnamed

import android.os.Environment
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.coroutines.launch

import java.io.File

/**
 * Sets the order of the category chips in a CATEGORY condition; the category's enum name is the
 * string the condition stores as its value.
 */
val fileCategories: List<FileCategory> = listOf(
    FileCategory.IMAGE,
    FileCategory.VIDEO,
    FileCategory.AUDIO,
    FileCategory.PDF,
    FileCategory.DOCUMENT,
    FileCategory.PRESENTATION,
    FileCategory.ARCHIVE,
    FileCategory.APK,
    FileCategory.EBOOK,
    FileCategory.TEXT,
    FileCategory.CODE,
)

/**
 * A null ruleId opens the screen as new: the title says so and no delete icon appears. onBack runs
 * for the back arrow and also after every save or delete.
 */
@Composable
fun RuleEditorScreen(
    ruleId: String?,
    templateId: String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both repositories come from the composition-local container, so this screen needs a provider
    // above it.
    val ruleRepository = LocalAppContainer.current.ruleRepository
    val tagRepository = LocalAppContainer.current.tagRepository
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // This is evaluated on every recomposition, but its result is only read when the remember
    // block below runs again, which happens when ruleId or templateId changes.
    val template = if (templateId == null) null else templateRule(templateId)
    // Built once, as the storage root followed by "/" and the standard downloads folder name; a
    // fresh rule starts from this source path.
    val defaultSourcePath = remember {
        Environment.getExternalStorageDirectory().absolutePath + "/" + Environment.DIRECTORY_DOWNLOADS
    }
    // Read here because stringResource is composable and buildRule, a plain local function, cannot
    // call it; buildRule also uses it as the fallback name.
    val defaultName = stringResource(ResourceIds.newRule)
    // An existing rule wins over a template; without either a new MOVE rule is started.
    val rule = remember(ruleId, templateId) {
        // A ruleId that is not found falls through to the template and then to a fresh rule. Only
        // the fresh rule gets a new id; in the other cases the id comes from the found rule or the
        // template.
        ruleId?.let { ruleRepository.getRule(it) }
            ?: template
            ?: AutomationRule(
                id = newRuleId(),
                name = defaultName,
                source = defaultSourcePath,
                action = Action(ActionKind.MOVE),
            )
    }

    // Each field is keyed on rule so that loading a different rule resets every edit. Edits stay
    // here and reach storage only through buildRule.
    var name by remember(rule) { mutableStateOf(rule.name) }
    var sourcePath by remember(rule) { mutableStateOf(rule.source) }
    var recursive by remember(rule) { mutableStateOf(rule.includeSubfolders) }
    var matchAll by remember(rule) { mutableStateOf(rule.matchAll) }
    var actionKind by remember(rule) { mutableStateOf(rule.action.kind) }
    var destination by remember(rule) { mutableStateOf(rule.action.destination) }
    var pattern by remember(rule) { mutableStateOf(rule.action.template) }
    var triggerType by remember(rule) { mutableStateOf(rule.schedule.kind) }
    var notify by remember(rule) { mutableStateOf(rule.schedule.notify) }
    // Existing conditions get ids 0..n-1 from their index, so new rows continue at n; with three
    // loaded conditions the first added row gets id 3 and the next gets 4, which keeps the keys
    // used below unique.
    var nextConditionId by remember(rule) { mutableStateOf(rule.conditions.size) }
    // A snapshot state list, so adding or removing a row recomposes the column. The KeyedState
    // objects themselves are the rows that ConditionEditor edits.
    val conditions = remember(rule) {
        mutableStateListOf<KeyedState>().also { list ->
            rule.conditions.forEachIndexed { index, condition ->
                list.add(KeyedState(index, condition.kind, condition.value))
            }
        }
    }
    // action.value is seeded as tagId only for ADD_TAG; for other kinds that field holds a
    // pattern, so tagId starts blank and no tag appears selected.
    var tagId by remember(rule) {
        mutableStateOf(if (rule.action.kind == ActionKind.ADD_TAG) rule.action.template else "")
    }
    // While this is non-null, the folder picker at the end is shown, and the value decides whether
    // the picked path goes to source or destination.
    var folderTarget by remember { mutableStateOf<FolderTarget?>(null) }
    // Holds the last preview result until the next preview run or until the action kind changes.
    var preview by remember { mutableStateOf<RulePlan?>(null) }
    var showDeleteActionConfirm by remember { mutableStateOf(false) }
    var showDeleteRuleDialog by remember { mutableStateOf(false) }
    val labels = previewLabels()

    // Used both to show the destination row and, in buildRule, to decide whether the destination
    // is kept or saved as "".
    val needsDestination = setOf(ActionKind.MOVE, ActionKind.COPY, ActionKind.COMPRESS, ActionKind.EXTRACT)
        .contains(actionKind)
    // EXTRACT needs a destination but no pattern, and RENAME needs a pattern but no destination;
    // DELETE and ADD_TAG need neither.
    val needsPattern = setOf(ActionKind.MOVE, ActionKind.COPY, ActionKind.RENAME, ActionKind.COMPRESS)
        .contains(actionKind)
    // Enables both Save buttons and Preview. For example, MOVE with a source set and a blank
    // destination gives false, and DELETE with any non-blank source gives true. The when covers
    // every ActionKind, so a new kind must get a case here.
    val canSave = if (!sourcePath.isBlank()) {
        when (actionKind) {
            ActionKind.MOVE, ActionKind.COPY, ActionKind.COMPRESS, ActionKind.EXTRACT -> !destination.isBlank()
            ActionKind.RENAME -> !pattern.isBlank()
            ActionKind.DELETE -> true
            ActionKind.ADD_TAG -> !tagId.isBlank()
        }
    } else {
        false
    }

    // Drops conditions whose value is blank and trims the rest, so an EXTENSION row holding " pdf
    // " is stored as "pdf". Fields the current action does not use are saved as "". rule.copy
    // keeps the id and any field not listed here, so editing a stored rule upserts it under the
    // same id.
    fun buildRule(): AutomationRule {
        val trimmedName = name.trim()
        // A name that is blank after trimming, such as "   ", is saved as the default new-rule
        // name.
        val finalName = if (trimmedName.isBlank()) defaultName else trimmedName
        val ruleConditions = conditions
            .filter { !it.value.isBlank() }
            .map { Condition(it.kind, it.value.trim()) }
        val actionDestination = if (needsDestination) destination else ""
        // ADD_TAG takes precedence here; because no kind is in both sets, the order only matters
        // if needsPattern ever grows to include ADD_TAG.
        val actionValue = when {
            actionKind == ActionKind.ADD_TAG -> tagId
            needsPattern -> pattern.trim()
            else -> ""
        }
        return rule.copy(
            name = finalName,
            source = sourcePath,
            includeSubfolders = recursive,
            conditions = ruleConditions,
            matchAll = matchAll,
            action = Action(actionKind, actionDestination, actionValue),
            schedule = rule.schedule.copy(kind = triggerType, notify = notify),
        )
    }

    // A rule that deletes files needs an explicit confirmation before it is stored.
    fun save() {
        // The confirmation dialog below repeats the upsert and onBack itself, so this return skips
        // both until the user confirms.
        if (actionKind == ActionKind.DELETE) {
            showDeleteActionConfirm = true
            return
        }
        // Stores the rule, then leaves at once; nothing on this screen reads the stored copy
        // afterwards.
        ruleRepository.saveRule(buildRule())
        onBack()
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                // The title depends only on whether a ruleId was passed, not on whether that id
                // was found.
                TopAppBar(
                    title = {
                        Text(
                            stringResource(if (ruleId == null) ResourceIds.newRule else ResourceIds.editRule),
                            style = MaterialTheme.typography.titleLargeEmphasized,
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                    actions = {
                        if (ruleId != null && ruleRepository.getRule(ruleId) != null) {
                            // Shown only when ruleId names a rule that is stored right now, so a
                            // template or fresh rule has no delete icon. It opens a confirmation
                            // instead of deleting directly.
                            IconButton(
                                onClick = { showDeleteRuleDialog = true },
                                shapes = IconButtonDefaults.shapes(),
                            ) {
                                Icon(Icons.Default.Delete, contentDescription = null)
                            }
                        }
                        TextButton(onClick = ::save, enabled = canSave) {
                            // Goes through the same save() as the bottom button, so a DELETE
                            // action still asks for confirmation first.
                            Text("Save")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(innerPadding)
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = NotebookSpacing.screenHorizontal)
                .padding(bottom = NotebookSpacing.screenBottom),
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.medium),
        ) {
            // May be left blank; buildRule then saves the default name.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name") },
                singleLine = true,
            )
            Section(stringResource(ResourceIds.sectionSource))
            // Tapping only records the target. The picker dialog at the end of this function
            // writes the chosen path into sourcePath.
            FolderRow(
                label = stringResource(ResourceIds.sourceFolder),
                path = sourcePath,
                onClick = { folderTarget = FolderTarget.SOURCE },
            )
            SwitchRow(
                label = stringResource(ResourceIds.includeSubfolders),
                checked = recursive,
                onCheckedChange = { recursive = it },
            )
            Section(stringResource(ResourceIds.sectionConditions))
            // A single hint line stands in for the list while there are no conditions.
            if (conditions.isEmpty()) {
                Text(
                    stringResource(ResourceIds.noConditions),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Keying each row by its id keeps composition state attached to its own condition when
            // a row in the middle is removed, so the rows after it do not shift by index.
            conditions.forEach { condition ->
                key(condition.key) {
                    // Removes the row by object identity, so its id is not reused; nextConditionId
                    // only grows.
                    ConditionEditor(condition, onRemove = { conditions.remove(condition) })
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // New rows start as EXTENSION with an empty value. A row left empty is dropped by
                // buildRule instead of being saved.
                OutlinedButton(
                    onClick = {
                        val id = nextConditionId
                        nextConditionId = id + 1
                        conditions.add(KeyedState(id, ConditionKind.EXTENSION, ""))
                    },
                    shapes = ButtonDefaults.shapes(),
                ) {
                    Text("Add condition")
                }
                // The All and Any chips only appear with two or more conditions, but matchAll is
                // saved in every case.
                if (conditions.size > 1) {
                    FilterChip(
                        selected = matchAll,
                        onClick = { matchAll = true },
                        label = { Text("All") },
                    )
                    FilterChip(
                        selected = !matchAll,
                        onClick = { matchAll = false },
                        label = { Text("Any") },
                    )
                }
            }
            Section(stringResource(ResourceIds.sectionAction))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small)) {
                // One chip per ActionKind in declaration order. Choosing a kind also clears the
                // shown preview, because it was computed for the previous action.
                ActionKind.entries.forEach { kind ->
                    FilterChip(
                        selected = actionKind == kind,
                        onClick = {
                            actionKind = kind
                            if (kind == ActionKind.RENAME && pattern.isBlank()) {
                                // The default pattern is written only when the field is blank.
                                // MOVE, COPY, RENAME and COMPRESS share one pattern, so switching
                                // between them keeps typed text.
                                pattern = "{date} {time}"
                            }
                            if (kind == ActionKind.ADD_TAG && tagId.isBlank()) {
                                // Picks the first existing tag. With no tags, tagId stays "" and
                                // canSave stays false until one is chosen or created.
                                tagId = tagRepository.snapshot.tags.firstOrNull()?.id ?: ""
                            }
                            preview = null
                        },
                        label = { Text(stringResource(actionKindLabel(kind))) },
                        leadingIcon = { Icon(actionIcon(kind), contentDescription = null) },
                    )
                }
            }
            if (needsDestination) {
                // One destination value is shared by all four kinds that need it; only the label
                // changes.
                val destinationLabel = when (actionKind) {
                    ActionKind.COMPRESS -> ResourceIds.archiveDestination
                    ActionKind.EXTRACT -> ResourceIds.extractDestination
                    else -> ResourceIds.destinationFolder
                }
                FolderRow(
                    label = stringResource(destinationLabel),
                    path = destination,
                    onClick = { folderTarget = FolderTarget.DESTINATION },
                )
            }
            // A notice only; the actual confirmation happens in save().
            if (actionKind == ActionKind.DELETE) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = NotebookShapes.card,
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Text(
                        "Files matching this rule will be deleted.",
                        modifier = Modifier.padding(NotebookSpacing.medium),
                    )
                }
            }
            if (actionKind == ActionKind.ADD_TAG) {
                Text(
                    stringResource(ResourceIds.tagLabel),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                // Writes straight into tagId, which buildRule uses as the ADD_TAG value.
                TagChooser(
                    selected = tagId,
                    onSelect = { tagId = it },
                )
            }
            if (needsPattern) {
                // The label and the placeholder example both follow the action kind, while the
                // typed value is shared across the pattern kinds.
                OutlinedTextField(
                    value = pattern,
                    onValueChange = { pattern = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        val patternLabel = when (actionKind) {
                            ActionKind.COMPRESS -> ResourceIds.archiveNameLabel
                            ActionKind.RENAME -> ResourceIds.renamePatternLabel
                            else -> ResourceIds.subfolderPatternLabel
                        }
                        Text(stringResource(patternLabel))
                    },
                    placeholder = {
                        val example = when (actionKind) {
                            ActionKind.COMPRESS -> "{source} {date}"
                            ActionKind.RENAME -> "{date} {time}"
                            else -> "{year}/{month}"
                        }
                        Text(example)
                    },
                    singleLine = true,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.extraSmall)) {
                    // Each chip appends its token to the end of the pattern with no separator.
                    // selected is always false, so the chips act as buttons and not as toggles.
                    RenameTokens.all.forEach { token ->
                        FilterChip(
                            selected = false,
                            onClick = { pattern += token },
                            label = { Text(token, style = MaterialTheme.typography.labelSmall) },
                        )
                    }
                }
                Text(
                    stringResource(ResourceIds.renameHint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Section(stringResource(ResourceIds.sectionTrigger))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small)) {
                ScheduleKind.entries.forEach { type ->
                    FilterChip(
                        selected = triggerType == type,
                        onClick = { triggerType = type },
                        label = { Text(stringResource(triggerTypeLabel(type))) },
                    )
                }
            }
            // The notify switch is hidden for MANUAL triggers, but its current value is still
            // saved with the trigger.
            if (triggerType != ScheduleKind.MANUAL) {
                SwitchRow(
                    label = stringResource(ResourceIds.notifyOnRun),
                    checked = notify,
                    onCheckedChange = { notify = it },
                )
                Text(
                    stringResource(ResourceIds.triggerHint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Fixed hint text; it is shown whether or not a preview exists.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = NotebookShapes.card,
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                Text(
                    "Preview a rule to see which files it affects.",
                    modifier = Modifier.padding(NotebookSpacing.medium),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small),
            ) {
                // Previews the rule built from the unsaved edits; nothing is stored. The coroutine
                // comes from rememberCoroutineScope, so it is cancelled when this screen leaves
                // composition. A later run replaces the earlier result.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            preview = ruleRepository.evaluate(buildRule())
                        }
                    },
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier.weight(1f),
                    enabled = canSave,
                ) {
                    Text("Preview")
                }
                // Same save() as the top bar, including the DELETE confirmation.
                Button(
                    onClick = ::save,
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier.weight(1f),
                    enabled = canSave,
                ) {
                    Text("Save")
                }
            }
            // Shown below the buttons until the next preview or a change of action kind clears it.
            preview?.let { result ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = NotebookShapes.card,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) {
                    PreviewContent(result, labels)
                }
            }
        }
    }

    // ruleId is checked again here so delete gets a non-null id. The message shows the name
    // currently typed, not the stored one.
    if (showDeleteRuleDialog && ruleId != null) {
        AlertDialog(
            onDismissRequest = { showDeleteRuleDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteRuleDialog = false
                    ruleRepository.deleteRule(ruleId)
                    onBack()
                }) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteRuleDialog = false }) {
                    Text("Cancel")
                }
            },
            icon = { Icon(Icons.Default.Delete, contentDescription = null) },
            title = { Text("Delete rule?") },
            text = { Text(stringResource(ResourceIds.deleteRuleMessage, name)) },
        )
    }

    // Confirming runs the same upsert and onBack as save(), without the DELETE check that opened
    // this dialog.
    if (showDeleteActionConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteActionConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteActionConfirm = false
                    ruleRepository.saveRule(buildRule())
                    onBack()
                }) {
                    Text("Save")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteActionConfirm = false }) {
                    Text("Cancel")
                }
            },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text("Delete files?") },
            text = { Text("This rule deletes the files it matches.") },
        )
    }

    // COMPRESS and EXTRACT use the destination-folder title here, even though their row shows a
    // different label.
    folderTarget?.let { target ->
        val title = stringResource(
            if (target == FolderTarget.SOURCE) ResourceIds.sourceFolder else ResourceIds.destinationFolder,
        )
        // The destination picker starts in the current destination, or in the source folder while
        // the destination is blank. For example, source "/x/Download" with no destination opens at
        // "/x/Download".
        val initialPath = if (target == FolderTarget.SOURCE || destination.isBlank()) sourcePath else destination
        // Picking a path writes it to the chosen field and closes the picker; dismissing only
        // closes it.
        FolderPickerDialog(
            title,
            initialPath,
            { path ->
                if (target == FolderTarget.SOURCE) {
                    sourcePath = path
                } else {
                    destination = path
                }
                folderTarget = null
            },
            { folderTarget = null },
        )
    }
}

/**
 * The summary line takes the first case that applies, in this order: an error label, then a
 * no-matches line, then file and scanned counts. Below it, up to eight matched paths are listed.
 */
@Composable
private fun PreviewContent(preview: RulePlan, labels: Map<*, *>) {
    Column(
        Modifier.padding(NotebookSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(NotebookSpacing.extraSmall),
    ) {
        val error = preview.status.takeIf { it != PlanStatus.OK }
        val summary = if (error != null) {
            stringResource(previewErrorLabel(error))
        } else if (preview.operations.isEmpty()) {
            stringResource(ResourceIds.previewNoMatches)
        } else {
            // Each match counts its files, but at least one. For example, matches with 3, 0 and 2
            // files give 3 + 1 + 2 = 6.
            var fileCount = 0
            for (match in preview.operations) {
                fileCount += match.members.size.coerceAtLeast(1)
            }
            // The second number is the count of scanned files, whether or not they matched.
            stringResource(ResourceIds.previewSummary, fileCount, preview.matched)
        }
        Text(summary, style = MaterialTheme.typography.titleSmall)
        // Only the first eight matches get a line; the rest are summarized below.
        preview.operations.take(8).forEach { match ->
            val line = File(match.source).name + " \u2192 " + previewTargetText(match.kind, match.target, labels)
            // Planned deletions are drawn in a different color from every other operation.
            val color = if (match.kind == OpKind.DELETE) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurface
            }
            Text(
                line,
                color = color,
                overflow = TextOverflow.StartEllipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // With 11 matches this shows the count 3 after the eight listed lines.
        if (preview.operations.size > 8) {
            Text(
                stringResource(ResourceIds.previewMore, preview.operations.size - 8),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Passes id to the Compose runtime key, so the remembered state inside content is tied to that id
 * instead of to its position among siblings.
 */
@Composable
fun key(id: Int, content: @Composable () -> Unit) {
    androidx.compose.runtime.key(id) {
        content()
    }
}

/**
 * The heading semantics let accessibility services treat each section title as a heading.
 */
@Composable
fun Section(title: String) {
    Text(
        title,
        modifier = Modifier
            .padding(top = NotebookSpacing.small)
            .semantics { heading() },
        style = MaterialTheme.typography.titleMediumEmphasized,
    )
}

/**
 * The whole card is the click target. A blank path shows the folder-not-set string; any other path
 * goes through displayPath and is cut off after two lines.
 */
@Composable
fun FolderRow(label: String, path: String, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = NotebookShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            Modifier.padding(NotebookSpacing.medium),
            horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Folder, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f)) {
                Text(
                    label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                val shownPath = if (path.isBlank()) {
                    stringResource(ResourceIds.folderNotSet)
                } else {
                    displayPath(path)
                }
                Text(
                    shownPath,
                    overflow = TextOverflow.StartEllipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/**
 * The label takes all width the switch does not use, which pushes the switch to the right edge.
 */
@Composable
fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked, onCheckedChange)
    }
}

/**
 * Writes kind and value straight into the passed KeyedState, so the screen's list sees the edits
 * without a callback; only removal goes back through onRemove.
 */
@Composable
fun ConditionEditor(condition: KeyedState, onRemove: () -> Unit) {
    val tagRepository = LocalAppContainer.current.tagRepository
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = NotebookShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            Modifier.padding(NotebookSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.small),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FlowRow(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small),
                ) {
                    // Tapping a chip goes through setConditionKind, which resets the value when
                    // the kind changes.
                    ConditionKind.entries.forEach { kind ->
                        FilterChip(
                            selected = condition.kind == kind,
                            onClick = { setConditionKind(condition, kind, tagRepository) },
                            label = {
                                Text(
                                    stringResource(conditionKindLabel(kind)),
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            },
                        )
                    }
                }
                // The row itself is removed by the caller; this only raises the request.
                IconButton(onClick = onRemove) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
            // The editor shown depends on the kind: CATEGORY stores a category enum name, HAS_TAG
            // stores a tag id, and every other kind takes typed text.
            if (condition.kind == ConditionKind.CATEGORY) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small)) {
                    fileCategories.forEach { category ->
                        FilterChip(
                            selected = condition.value == category.name,
                            onClick = { condition.value = category.name },
                            label = { Text(stringResource(categoryLabel(category))) },
                        )
                    }
                }
            } else if (condition.kind == ConditionKind.HAS_TAG) {
                TagChooser(
                    selected = condition.value,
                    onSelect = { condition.value = it },
                )
            } else {
                // The four size and age kinds select a different keyboard type from the text
                // kinds; the value is still stored as a string.
                val numeric = setOf(
                    ConditionKind.LARGER_THAN_MB,
                    ConditionKind.SMALLER_THAN_MB,
                    ConditionKind.OLDER_THAN_DAYS,
                    ConditionKind.NEWER_THAN_DAYS,
                ).contains(condition.kind)
                OutlinedTextField(
                    value = condition.value,
                    onValueChange = { condition.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(conditionOptionLabel(condition.kind))) },
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text,
                    ),
                    singleLine = true,
                )
            }
        }
    }
}

/**
 * Tapping the kind that is already selected returns early, so the value typed for it is kept.
 * Otherwise the old value is replaced because it has no meaning under the new kind: CATEGORY
 * starts at IMAGE, HAS_TAG starts at the first tag or "", and all others start at "".
 */
private fun setConditionKind(condition: KeyedState, kind: ConditionKind, tagRepository: TagRepository) {
    if (condition.kind == kind) return
    condition.kind = kind
    val defaultValue: String = when (kind) {
        ConditionKind.CATEGORY -> FileCategory.IMAGE.name
        ConditionKind.HAS_TAG -> tagRepository.snapshot.tags.firstOrNull()?.id ?: ""
        else -> ""
    }
    condition.value = defaultValue
}

/**
 * Lists the tags from the repository's state flow, collected with lifecycle awareness, so the
 * chips update when tags change. The last chip opens a dialog for creating a new tag.
 */
@Composable
fun TagChooser(selected: String, onSelect: (String) -> Unit) {
    val container = LocalAppContainer.current
    val tagRepository = container.tagRepository
    val tagState by tagRepository.state.collectAsStateWithLifecycle()
    var showCreateDialog by remember { mutableStateOf(false) }
    // The message and context are read during composition because the coroutine below cannot call
    // stringResource.
    val message = stringResource(ResourceIds.newTagMessage)
    val context = LocalContext.current
    FlowRow(horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.extraSmall)) {
        tagState.tags.forEach { tag ->
            FilterChip(
                selected = tag.id == selected,
                onClick = { onSelect(tag.id) },
                label = { Text(tag.name, overflow = TextOverflow.Ellipsis, maxLines = 1) },
                leadingIcon = {
                    Box(
                        Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(tag.color.color),
                    )
                },
            )
        }
        FilterChip(
            selected = false,
            onClick = { showCreateDialog = true },
            label = { Text("New tag") },
            leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
        )
    }
    if (showCreateDialog) {
        // The dialog opens with an empty name and BLUE as the starting color.
        TagEditorDialog(
            stringResource(ResourceIds.newTagTitle),
            "",
            TagColor.BLUE,
            { tagName, color ->
                showCreateDialog = false
                // Runs in the container's applicationScope, not in a scope remembered by this
                // composable. The dialog is hidden before the tag is created.
                container.applicationScope.launch {
                    val tag = tagRepository.createTag(tagName, color) ?: return@launch
                    // Hands the new tag's id back to the caller once createTag returns, then shows
                    // the toast.
                    onSelect(tag.id)
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            },
            { showCreateDialog = false },
        )
    }
}

/**
 * Gives the placeholder for a condition's text field; kinds that take the same input share a
 * string, as the two name-text kinds, the two size kinds and the two age kinds do.
 */
fun conditionOptionLabel(kind: ConditionKind): Int = when (kind) {
    ConditionKind.EXTENSION -> ResourceIds.extensionLabel
    ConditionKind.NAME_CONTAINS -> ResourceIds.nameTextLabel
    ConditionKind.NAME_NOT_CONTAINS -> ResourceIds.nameTextLabel
    ConditionKind.NAME_REGEX -> ResourceIds.regexLabel
    ConditionKind.LARGER_THAN_MB -> ResourceIds.sizeLabel
    ConditionKind.SMALLER_THAN_MB -> ResourceIds.sizeLabel
    ConditionKind.OLDER_THAN_DAYS -> ResourceIds.daysLabel
    ConditionKind.NEWER_THAN_DAYS -> ResourceIds.daysLabel
    ConditionKind.CATEGORY -> ResourceIds.conditionCategory
    ConditionKind.HAS_TAG -> ResourceIds.tagLabel
}

/**
 * Gives the chip label for each condition kind. The when covers every kind, so a new kind must be
 * added here.
 */
fun conditionKindLabel(kind: ConditionKind): Int = when (kind) {
    ConditionKind.CATEGORY -> ResourceIds.conditionCategory
    ConditionKind.HAS_TAG -> ResourceIds.conditionHasTag
    ConditionKind.EXTENSION -> ResourceIds.conditionExtension
    ConditionKind.NAME_CONTAINS -> ResourceIds.conditionNameContains
    ConditionKind.NAME_REGEX -> ResourceIds.conditionNameRegex
    ConditionKind.LARGER_THAN_MB -> ResourceIds.conditionLargerThan
    ConditionKind.SMALLER_THAN_MB -> ResourceIds.conditionSmallerThan
    ConditionKind.OLDER_THAN_DAYS -> ResourceIds.conditionOlderThan
    ConditionKind.NEWER_THAN_DAYS -> ResourceIds.conditionNewerThan
    ConditionKind.NAME_NOT_CONTAINS -> ResourceIds.conditionNameNotContains
}

/**
 * Gives the chip label for each action kind; the chips appear in the order of ActionKind.entries,
 * not in the order of this when.
 */
fun actionKindLabel(kind: ActionKind): Int = when (kind) {
    ActionKind.MOVE -> ResourceIds.actionMove
    ActionKind.COPY -> ResourceIds.actionCopy
    ActionKind.COMPRESS -> ResourceIds.actionCompress
    ActionKind.EXTRACT -> ResourceIds.actionExtract
    ActionKind.RENAME -> ResourceIds.actionRename
    ActionKind.DELETE -> ResourceIds.actionDelete
    ActionKind.ADD_TAG -> ResourceIds.actionAddTag
}
