/*
 * Wraps the editor's state holders and captured settings as a plain () -> Unit, so UI code can
 * pass a save handler around as a value. Each invocation forwards all eighteen captured values to
 * save, in the declared order.
 */
package unnamed

class RuleEditorSaveCallback(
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
     * The state holders are shared references, so each call sees their current contents. matchAll,
     * includeSubfolders, rule and ruleId keep the values they were given at construction.
     */
    override fun invoke() = save(
        engine, onSaved, actionKindState, enabledState, conditionsState,
        matchAll, includeSubfolders, rule, nameText, ruleId, folderState,
        matchAllState, includeSubfoldersState, sourceState, destinationState,
        tagState, scheduleKindState, showConfirmState
    )
}
