/*
 * Bundles the rule editor's state holders and settings into a no-argument callback, so a click
 * handler can trigger a save without knowing about any of them. Invoking it hands every captured
 * value to save in one fixed positional order.
 */
package unnamed

class RuleEditorSaveAction(
    private val engine: AutomationEngine,
    private val onSaved: () -> Unit,
    private val actionKindState: MutableState<ActionKind>,
    private val enabledState: MutableState<Boolean>,
    private val conditionsState: SnapshotStateList<KeyedState>,
    private val matchAll: Boolean,
    private val includeSubfolders: Boolean,
    private val rule: AutomationRule,
    private val nameText: MutableState<String>,
    private val ruleId: String,
    private val folderState: MutableState<String>,
    private val matchAllState: MutableState<Boolean>,
    private val includeSubfoldersState: MutableState<Boolean>,
    private val sourceState: MutableState<String>,
    private val destinationState: MutableState<String>,
    private val tagState: MutableState<String>,
    private val scheduleKindState: MutableState<ScheduleKind>,
    private val showConfirmState: MutableState<Boolean>
) : () -> Unit {
    /**
     * matchAll and includeSubfolders are plain Booleans fixed at construction and are passed
     * alongside their state holders, so later toggles reach save only through those state objects.
     */
    override fun invoke() = save(
        engine, onSaved, actionKindState, enabledState, conditionsState,
        matchAll, includeSubfolders, rule, nameText, ruleId, folderState,
        matchAllState, includeSubfoldersState, sourceState, destinationState,
        tagState, scheduleKindState, showConfirmState
    )
}
