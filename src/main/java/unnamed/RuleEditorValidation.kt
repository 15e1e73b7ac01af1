/*
 * Builds a trial rule from the editor's current inputs, has the engine evaluate it, and stores the
 * result for a preview. Because it suspends, it must run in a coroutine.
 */
package unnamed

suspend fun validateRule(
    engine: AutomationEngine,
    conditions: SnapshotStateList<KeyedState>,
    matchAll: Boolean,
    includeSubfolders: Boolean,
    rule: AutomationRule?,
    nameText: MutableState<String>,
    ruleId: String,
    folderState: MutableState<String>,
    enabledState: MutableState<Boolean>,
    matchAllState: MutableState<Boolean>,
    actionKindState: MutableState<ActionKind>,
    sourceState: MutableState<String>,
    destinationState: MutableState<String>,
    tagState: MutableState<String>,
    scheduleKindState: MutableState<ScheduleKind>,
    showConfirmState: MutableState<Boolean>,
    previewState: MutableState<ValidationResult?>
) {
    val testRule = createRuleState(
        conditions, matchAll, includeSubfolders, rule, nameText, ruleId,
        folderState, enabledState, matchAllState, actionKindState, sourceState,
        destinationState, tagState, scheduleKindState, showConfirmState
    )
    // Evaluation happens only after the whole rule is assembled, so the preview reflects every
    // field as it stood when this call was made.
    val validationResult = engine.evaluateRule(testRule)
    writePreviewState(previewState, validationResult)
}
