/*
 * Composable helpers and state accessors for the file browser screen. buildBrowserMenu works out
 * the current selection from BrowserState, wraps each controller call in a lambda stored in the
 * composer's slot table, and hands them all to SelectionToolbar. BrowserScaffold,
 * ProgressIndicator and SortButtonRow emit smaller pieces of the layout. The remaining functions
 * read or write State and MutableState holders that callers share between composables. The
 * composer remembers values by position, so each function must call rememberedValue in the same
 * order on every recomposition for the cached lambdas to stay paired with their actions.
 */
package unnamed

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * Static members so composable lambdas elsewhere can call these helpers without an instance.
 */
object BrowserScreenKt {
    /**
     * Runs during composition. It reads browserState, rebuilds the selection, picks the open
     * action and pin label, caches one lambda per toolbar action, and then emits SelectionToolbar.
     */
    @JvmStatic
    fun buildBrowserMenu(
        controller: BrowserController,
        coroutineScope: CoroutineScope,
        context: Context,
        browserState: State<BrowserState>,
        pinnedPaths: HashSet<String>,
        appContainer: AppContainer,
        fileNamesState: MutableState<*>,
        snackbarHostState: SnackbarHostState,
        visibleState: MutableState<*>,
        filterState: MutableState<*>,
        importState: MutableState<*>,
        lockState: MutableState<*>,
        menuState: MutableState<*>,
        contentScope: a10,
        composer: Composer,
        changed: Int
    ) {
        // The start here is paired with traceEventEnd at the bottom, and both use the same guard
        // so trace events stay balanced.
        if (isTraceInProgress()) {
            traceEventStart(
                -135087225,
                changed,
                -1,
                "com.elmedor.fylofilemanager.feature.browser.BrowserScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BrowserScreen.kt:683)"
            )
        }
        // A fresh list is built on every call, so each changedInstance(selectedItems) check below
        // sees a new instance and rebuilds the lambdas keyed on it. Items keep the order of
        // items(). An id with no matching item is dropped, and no selection gives an empty list.
        val selectedItems: MutableList<FileItem> = ArrayList()
        // readBrowserState is called again for each item, so each membership test reads the
        // state's current value.
        for (next in readBrowserState(browserState).items()) {
            if (readBrowserState(browserState).selectedIds().contains(next.id())) {
                selectedItems.add(next)
            }
        }
        // The open action is offered only when every selected item is a plain file
        val openFilesAction: (() -> Unit)?
        if (selectedItems.isNotEmpty() &&
            selectedItems.all { item: FileItem -> item.type() == FileType.FILE }
        ) {
            // Each branch uses its own replace-group key. The slot remembered here therefore
            // cannot shift the slots of the lambdas remembered after the if, whichever branch
            // runs.
            composer.startReplaceGroup(2913999)
            val openChanged: Boolean = composer.changedInstance(selectedItems) or
                composer.changedInstance(controller)
            var openValue: Any? = composer.rememberedValue()
            // Composer.Empty marks a slot that has never been filled. Otherwise the cached lambda
            // is reused until selectedItems or controller is a different instance.
            if (openChanged || openValue === Composer.Empty) {
                openValue = {
                    collectFileNames(selectedItems, controller, fileNamesState)
                }
                composer.updateRememberedValue(openValue)
            }
            openFilesAction = openValue as () -> Unit
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(3179359)
            composer.endReplaceGroup()
            // Selecting one file together with one folder lands here, because all() fails on the
            // folder.
            openFilesAction = null
        }
        // Unpinning is offered only when every selected item is already pinned
        var pinLabel: String = "Pin to top"
        // Example: with paths a and b selected and both in pinnedPaths, the label becomes Unpin
        // from top. With only a pinned, or with nothing selected, it stays Pin to top.
        if (selectedItems.isNotEmpty() && selectedItems.all { item: FileItem -> pinnedPaths.contains(item.path()) }) {
            pinLabel = "Unpin from top"
        }
        // Keys are compared by identity, so the refresh lambda survives recompositions until
        // controller or coroutineScope is replaced. snackbarHostState is captured but is not a
        // key, so a new host state alone does not rebuild it.
        val refreshChanged: Boolean = composer.changedInstance(controller) or composer.changedInstance(coroutineScope)
        var refreshValue: Any? = composer.rememberedValue()
        if (refreshChanged || refreshValue === Composer.Empty) {
            refreshValue = {
                refreshWithDialog(controller, coroutineScope, snackbarHostState)
            }
            composer.updateRememberedValue(refreshValue)
        }
        val refreshAction: () -> Unit = refreshValue as () -> Unit
        // Same keys as refresh, so the two lambdas are always rebuilt together.
        val confirmChanged: Boolean = composer.changedInstance(controller) or composer.changedInstance(coroutineScope)
        var confirmValue: Any? = composer.rememberedValue()
        if (confirmChanged || confirmValue === Composer.Empty) {
            confirmValue = {
                showConfirmPrompt(controller, coroutineScope, snackbarHostState)
            }
            composer.updateRememberedValue(confirmValue)
        }
        val confirmAction: () -> Unit = confirmValue as () -> Unit
        // No keys are checked. The lambda is created on first composition and keeps the
        // visibleState it first captured for as long as this slot lives.
        var markVisibleValue: Any? = composer.rememberedValue()
        if (markVisibleValue === Composer.Empty) {
            markVisibleValue = {
                markVisible(visibleState)
            }
            composer.updateRememberedValue(markVisibleValue)
        }
        val markVisibleAction: () -> Unit = markVisibleValue as () -> Unit
        // Rebuilt whenever the selection list instance or the context changes, so a share always
        // sends the items selected at the latest composition.
        val shareChanged: Boolean = composer.changedInstance(context) or composer.changedInstance(selectedItems)
        var shareValue: Any? = composer.rememberedValue()
        if (shareChanged || shareValue === Composer.Empty) {
            shareValue = {
                shareFiles(context, selectedItems)
            }
            composer.updateRememberedValue(shareValue)
        }
        val shareAction: () -> Unit = shareValue as () -> Unit
        // Unlike the other blocks, this one uses changed, which compares by equals rather than
        // identity. An equal but new browserState holder therefore keeps the old lambda.
        val filterChanged: Boolean = composer.changed(browserState)
        var filterValue: Any? = composer.rememberedValue()
        if (filterChanged || filterValue === Composer.Empty) {
            filterValue = {
                filterSelectedItems(browserState, filterState)
            }
            composer.updateRememberedValue(filterValue)
        }
        val filterAction: () -> Unit = filterValue as () -> Unit
        // Four identity keys. snackbarHostState and importState are captured but are not keys.
        val importChanged: Boolean = composer.changedInstance(selectedItems) or
            composer.changedInstance(coroutineScope) or composer.changedInstance(context) or
            composer.changedInstance(controller)
        var importValue: Any? = composer.rememberedValue()
        if (importChanged || importValue === Composer.Empty) {
            importValue = {
                importPaths(
                    selectedItems,
                    context,
                    controller,
                    coroutineScope,
                    snackbarHostState,
                    importState
                )
            }
            composer.updateRememberedValue(importValue)
        }
        val importAction: () -> Unit = importValue as () -> Unit
        // Rebuilt when the selection, controller or scope instance changes. lockState and
        // snackbarHostState ride along without being keys.
        val lockChanged: Boolean = composer.changedInstance(selectedItems) or composer.changedInstance(controller) or
            composer.changedInstance(coroutineScope)
        var lockValue: Any? = composer.rememberedValue()
        if (lockChanged || lockValue === Composer.Empty) {
            lockValue = {
                lockSelectedFiles(
                    selectedItems,
                    controller,
                    coroutineScope,
                    snackbarHostState,
                    lockState
                )
            }
            composer.updateRememberedValue(lockValue)
        }
        val lockAction: () -> Unit = lockValue as () -> Unit
        // Depends only on controller, so a selection change does not rebuild this lambda.
        val dismissPickerChanged: Boolean = composer.changedInstance(controller)
        var dismissPickerValue: Any? = composer.rememberedValue()
        if (dismissPickerChanged || dismissPickerValue === Composer.Empty) {
            dismissPickerValue = {
                dismissPicker(controller)
            }
            composer.updateRememberedValue(dismissPickerValue)
        }
        val dismissPickerAction: () -> Unit = dismissPickerValue as () -> Unit
        // Created once, like markVisibleAction. It keeps the first menuState it captured.
        var showMenuValue: Any? = composer.rememberedValue()
        if (showMenuValue === Composer.Empty) {
            showMenuValue = {
                showMenu(menuState)
            }
            composer.updateRememberedValue(showMenuValue)
        }
        val showMenuAction: () -> Unit = showMenuValue as () -> Unit
        // pinnedPaths is a HashSet compared by identity. Adding or removing paths in the same set
        // does not count as a change here.
        val togglePinChanged: Boolean = composer.changedInstance(selectedItems) or
            composer.changedInstance(pinnedPaths) or composer.changedInstance(controller) or
            composer.changedInstance(coroutineScope) or composer.changedInstance(appContainer)
        var togglePinValue: Any? = composer.rememberedValue()
        if (togglePinChanged || togglePinValue === Composer.Empty) {
            togglePinValue = {
                togglePinnedItems(
                    selectedItems,
                    controller,
                    coroutineScope,
                    pinnedPaths,
                    appContainer,
                    snackbarHostState
                )
            }
            composer.updateRememberedValue(togglePinValue)
        }
        // Actions are passed by position. The ninth slot gets null, and openFilesAction may be
        // null as chosen above. The three trailing integers are passed through unchanged.
        SelectionToolbarKt.SelectionToolbar(
            refreshAction,
            confirmAction,
            markVisibleAction,
            shareAction,
            filterAction,
            importAction,
            lockAction,
            dismissPickerAction,
            null,
            showMenuAction,
            togglePinValue as () -> Unit,
            pinLabel,
            openFilesAction,
            composer,
            805306752,
            0,
            256
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    /**
     * Skips its body when the low bits of changed equal 2 and the composer permits skipping.
     * Otherwise it calls q81.i with two slot lambdas built by h13.e, which forward item to
     * SelectionCountOverlay and SortDirectionIcon.
     */
    @JvmStatic
    fun BrowserScaffold(item: fad.a, composer: Composer, changed: Int) {
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1936915403,
                    changed,
                    -1,
                    "com.elmedor.fylofilemanager.feature.browser.BrowserScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BrowserScreen.kt:398)"
                )
            }
            q81.i(
                h13.e(
                    2117268547,
                    true,
                    { slotScope: kk1, innerComposer: Composer, innerChanged: Int ->
                        SelectionCountOverlay(
                            item,
                            slotScope,
                            innerComposer,
                            innerChanged
                        )
                    },
                    composer,
                    54
                ) as Function3<kk1, Composer, Int, Unit>,
                null,
                h13.e(
                    -1511151931,
                    true,
                    { slotScope: kk1, innerComposer: Composer, innerChanged: Int ->
                        SortDirectionIcon(
                            item,
                            slotScope,
                            innerComposer,
                            innerChanged
                        )
                    },
                    composer,
                    54
                ) as Function3<kk1, Composer, Int, Unit>,
                composer,
                390,
                2
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // With the body skipped, skipToGroupEnd keeps this group's earlier output in place.
            composer.skipToGroupEnd()
        }
        return
    }

    /**
     * Uses the same skip check as BrowserScaffold. When it runs, it passes snackbarHostState and a
     * Modifier built by whd.q, using a value read from t91.u, to y6i.q.
     */
    @JvmStatic
    fun ProgressIndicator(snackbarHostState: SnackbarHostState, composer: Composer, changed: Int) {
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1595246318,
                    changed,
                    -1,
                    "com.elmedor.fylofilemanager.feature.browser.BrowserScreen.<anonymous>.<anonymous> (BrowserScreen.kt:515)"
                )
            }
            y6i.q(
                snackbarHostState,
                whd.q(
                    Modifier,
                    0.0f,
                    0.0f,
                    0.0f,
                    t91.u(composer, 0),
                    7,
                    null
                ),
                null,
                composer,
                6,
                4
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return
    }

    /**
     * Reading value during composition subscribes the calling composable to later writes of this
     * state.
     */
    @JvmStatic
    fun getBooleanState(state: State<Boolean>): Boolean {
        return state.value
    }

    /**
     * Goes through readBrowserState, the same reader buildBrowserMenu uses, so both see the same
     * value.
     */
    @JvmStatic
    fun getDirectoryState(browserState: State<BrowserState>): BrowserState {
        return readBrowserState(browserState)
    }

    /**
     * The callback receives the route string built from the item's path, not the item itself.
     */
    @JvmStatic
    fun invokeOpenItem(onOpen: (Any?) -> Unit, item: FileItem) {
        onOpen.invoke(RouteNames.fileRoute(item.path()))
        return
    }

    /**
     * Raises the flag through setBooleanFlag. hideDialog2 lowers the same kind of flag through
     * setBooleanValue.
     */
    @JvmStatic
    fun showDialog2(flagState: MutableState<Boolean>) {
        setBooleanFlag(flagState, true)
        return
    }

    /**
     * Stores the given item so that readers of selectedFileState recompose with it.
     */
    @JvmStatic
    fun setSelectedItem2(selectedFileState: MutableState<FileItem?>, item: FileItem) {
        setSelectedFileState(selectedFileState, item)
        return
    }

    /**
     * Returns the current list as held. Callers get the stored reference, not a copy made here.
     */
    @JvmStatic
    fun getItems(entriesState: MutableState<List<ListEntry>>): List<ListEntry> {
        return entriesState.value
    }

    /**
     * Reads through readLazyItemList rather than reading value directly.
     */
    @JvmStatic
    fun getItemsList(pinnedItemsState: State<List<PinnedItem>>): List<PinnedItem> {
        return readLazyItemList(pinnedItemsState)
    }

    /**
     * Forwards the scope, the host state and message to showToast.
     */
    @JvmStatic
    fun showItemInfo(coroutineScope: CoroutineScope, snackbarHostState: SnackbarHostState, flag: Boolean, message: String) {
        showToast(
            coroutineScope,
            snackbarHostState,
            message
        )
        return
    }

    /**
     * Writing null clears the stored message. setErrorMessage writes through the same
     * setStringState.
     */
    @JvmStatic
    fun clearError(stringState: MutableState<String?>) {
        setStringState(stringState, null)
        return
    }

    @JvmStatic
    fun hideDialog2(flagState: MutableState<Boolean>) {
        setBooleanValue(flagState, false)
        return
    }

    /**
     * Assigns a new list reference. Readers of entriesState recompose when the write lands.
     */
    @JvmStatic
    fun setItems(entriesState: MutableState<List<ListEntry>>, entries: List<ListEntry>) {
        entriesState.value = entries
        return
    }

    /**
     * Delegates to setItems, so both entry points write the state the same way.
     */
    @JvmStatic
    fun setItemsOf(entriesState: MutableState<List<ListEntry>>, entries: List<ListEntry>) {
        setItems(entriesState, entries)
        return
    }

    /**
     * The flag is cleared before the controller is told, so the state already reads false when
     * onDismiss runs.
     */
    @JvmStatic
    fun dismissSheet(controller: BrowserController, flagState: MutableState<Boolean>) {
        setFlagValue(flagState, false)
        controller.onDismiss()
        return
    }

    /**
     * Stores null through setSelectedFileSlot, leaving no item selected.
     */
    @JvmStatic
    fun clearSelection(selectedFileState: MutableState<FileItem?>) {
        setSelectedFileSlot(selectedFileState, null)
        return
    }

    /**
     * Draws the sort icon with its rotation driven by expandedState. It then passes
     * expandedState's value, a dismiss lambda and a content lambda calling SortMenuContent with
     * onSortSelected and sort to yv.e.
     */
    @JvmStatic
    fun SortButtonRow(
        expandedState: MutableState<Boolean>,
        onSortSelected: (Any?) -> Unit,
        sort: FileSort,
        rowScope: k6g,
        composer: Composer,
        changed: Int
    ) {
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    449268248,
                    changed,
                    -1,
                    "com.elmedor.fylofilemanager.feature.browser.ToolbarRow.<anonymous>.<anonymous>.<anonymous> (BrowserScreen.kt:1262)"
                )
            }
            // The chevron turns upside down while the sort menu is open
            val chevronRotation = f00.e(
                if (readBooleanState(expandedState)) 180.0f else 0.0f,
                null,
                0.0f,
                "sortChevron",
                null,
                composer,
                3072,
                22
            )
            val icon = sea.a(za9.a)
            val iconModifier = u1i.r(Modifier, mgi.a.u())
            // Keyed with changed on chevronRotation. The layer lambda is rebuilt only when a
            // different value arrives, and each run hands chevronRotation and the layer scope to
            // applyFloatValue.
            val rotationChanged: Boolean = composer.changed(chevronRotation)
            var rotationValue: Any? = composer.rememberedValue()
            if (rotationChanged || rotationValue === Composer.Empty) {
                rotationValue = { layerScope: mr8 ->
                    applyFloatValue(chevronRotation, layerScope)
                }
                composer.updateRememberedValue(rotationValue)
            }
            fa9.d(icon, "Sort options", kr8.c(iconModifier, rotationValue as (mr8) -> Unit), 0L, composer, 48, 8)
            // Read here, not inside a lambda, so this function recomposes whenever the menu opens
            // or closes.
            val expanded: Boolean = readBooleanState(expandedState)
            var dismissValue: Any? = composer.rememberedValue()
            // Created once with no keys. It always calls clearHiddenFlag on the expandedState
            // captured at first composition.
            if (dismissValue === Composer.Empty) {
                dismissValue = {
                    clearHiddenFlag(expandedState)
                }
                composer.updateRememberedValue(dismissValue)
            }
            yv.e(
                expanded,
                dismissValue as () -> Unit,
                null,
                0L,
                null,
                null,
                null,
                0L,
                0.0f,
                0.0f,
                null,
                h13.e(
                    1829605821,
                    true,
                    { menuScope: hx2, innerComposer: Composer, innerChanged: Int ->
                        SortMenuContent(
                            onSortSelected,
                            sort,
                            expandedState,
                            menuScope,
                            innerComposer,
                            innerChanged
                        )
                    },
                    composer,
                    54
                ) as Function3<hx2, Composer, Int, Unit>,
                composer,
                48,
                48,
                2044
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        return
    }

    /**
     * Reading value here subscribes the caller to changes of the set.
     */
    @JvmStatic
    fun getStringSet(state: State<Set<String>>): Set<String> {
        return state.value
    }

    /**
     * Stores a non-null message. clearError sets it back to null through the same setter.
     */
    @JvmStatic
    fun setErrorMessage(stringState: MutableState<String?>, value: String) {
        setStringState(stringState, value)
        return
    }
}
