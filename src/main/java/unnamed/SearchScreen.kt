package unnamed

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/** The categories offered as chips on the search screen. */
private val searchCategories = listOf(
    FileCategory.IMAGE,
    FileCategory.VIDEO,
    FileCategory.AUDIO,
    FileCategory.DOCUMENT,
    FileCategory.PDF,
    FileCategory.ARCHIVE,
    FileCategory.APK,
)

/**
 * The search tab: a query field, category chips, the filter sheet, a switch to search inside text
 * files, recent query chips and tag suggestions over the results.
 *
 * [pendingQuery] (from a shortcut or an intent) is run once and then handed back through
 * [onPendingQueryConsumed]. Each tap on the search tab while it is shown (the counter
 * navigationEvents.searchReselect) scrolls the results to the top and focuses the field.
 */
@Composable
fun SearchScreen(
    pendingQuery: String?,
    onPendingQueryConsumed: () -> Unit,
    onOpenFile: (FileEntry) -> Unit,
    onOpenFolder: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val vm: SearchViewModel = viewModel {
        SearchViewModel(
            container.storage,
            container.storage.homePath,
            ContentSearchEngine(container.storage),
            container.semanticSearch,
            container.imageSemanticSearch,
            false,
            container.tagRepository,
        )
    }
    val state by vm.uiState.collectAsStateWithLifecycle()
    val query = rememberSaveable { mutableStateOf(state.query) }
    val expanded = rememberSaveable { mutableStateOf(false) }
    var showFilters by remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val homePath = remember { container.storage.homePath }

    val onQueryChange = remember(vm) { QueryChangeRef(vm) }
    val onToggleCategory = remember(vm) { ToggleCategoryFilterRef(vm) }
    val onUseRecent = remember(vm) { UseRecentRef(vm) }
    val onClearFilters = remember(vm) { ClearFiltersRef(vm) }
    val onClose = CloseSearchAction(keyboard, expanded, query)
    // Voice search: the spoken query, once transcribed, becomes the query.
    val voice = container.voiceSearch
    val voiceState by voice.stateFlow.collectAsStateWithLifecycle()
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) voice.start() }
    val onVoice = remember(voice, micPermission) { BeginVoiceSearchRef(context, voice, micPermission) }
    DisposableEffect(voice) { CancelOnDisposeEffect(voice) }
    LaunchedEffect(voiceState.phase) {
        if (voiceState.phase != VoicePhase.RESULT) return@LaunchedEffect
        voiceState.transcript?.trim()?.takeIf { it.isNotEmpty() }?.let { spoken ->
            query.value = spoken
            vm.setQuery(spoken)
            vm.addQueryTag()
        }
        voice.clearResult()
    }

    // The field is the source of the query: closing the search clears it, and the view model
    // follows.
    LaunchedEffect(query.value) {
        if (query.value != vm.uiState.value.query) onQueryChange(query.value)
    }
    val consumePending by rememberUpdatedState(onPendingQueryConsumed)
    LaunchedEffect(pendingQuery) {
        val pending = pendingQuery ?: return@LaunchedEffect
        query.value = pending
        vm.setQuery(pending)
        vm.addQueryTag()
        consumePending()
    }
    // The counter's first value is the one the screen opened with; only later changes are reselects.
    val reselect by container.navigationEvents.searchReselect.collectAsStateWithLifecycle()
    val firstReselect = remember { reselect }
    LaunchedEffect(reselect) {
        if (reselect == firstReselect) return@LaunchedEffect
        listState.scrollToItem(0)
        focusRequester.requestFocus()
    }
    // All files access is granted in the system settings; coming back re-checks it.
    LifecycleResumeEffect(vm) {
        vm.recheckFilesAccess()
        onPauseOrDispose { }
    }

    Scaffold(modifier = modifier.fillMaxSize(), containerColor = MaterialTheme.colorScheme.surface) { innerPadding ->
        Column(Modifier.fillMaxSize().padding(top = innerPadding.calculateTopPadding())) {
            SearchField(
                query = query,
                expanded = expanded,
                activeFilters = state.filters.countActiveFilters(),
                focusRequester = focusRequester,
                keyboard = keyboard,
                onClose = onClose,
                onSubmit = { vm.addQueryTag() },
                onOpenFilters = { showFilters = true },
                onVoice = onVoice,
            )
            if (voiceState.phase != VoicePhase.IDLE && voiceState.phase != VoicePhase.RESULT) {
                Card(Modifier.fillMaxWidth().padding(horizontal = Dimens.screenPadding, vertical = Dimens.smallSpacing)) {
                    Column(Modifier.padding(Dimens.contentPadding)) {
                        Text(voiceState.message)
                        if (voiceState.phase == VoicePhase.LISTENING || voiceState.phase == VoicePhase.TRANSCRIBING) {
                            LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = Dimens.smallSpacing))
                        }
                        Row {
                            if (voiceState.phase == VoicePhase.LISTENING) TextButton(onClick = StopTranscribeRef(voice)) { Text("Done") }
                            if (voiceState.phase == VoicePhase.ERROR) {
                                TextButton(onClick = remember(voice) { DismissErrorRef(voice) }) { Text("Dismiss") }
                            } else {
                                TextButton(onClick = remember(voice) { CancelRecognitionRef(voice) }) { Text("Cancel") }
                            }
                        }
                    }
                }
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = Dimens.screenPadding),
                horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
            ) {
                item {
                    FilterChip(
                        selected = state.advancedMode,
                        onClick = { vm.setAdvancedMode(!state.advancedMode) },
                        label = { Text("In file contents") },
                    )
                }
                items(searchCategories) { category ->
                    FilterChip(
                        selected = category in state.categories,
                        onClick = { onToggleCategory(category) },
                        label = { Text(stringResource(categoryLabel(category))) },
                        leadingIcon = { Icon(categoryIcon(category), null, Modifier.size(18.dp)) },
                    )
                }
                if (state.filters.isActive || state.categories.isNotEmpty()) {
                    item { TextButton(onClick = onClearFilters) { Text(stringResource(R.string.search_filters_reset)) } }
                }
            }
            if (state.isSearching || state.isIndexing) {
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = Dimens.smallSpacing))
            }
            if (!state.hasAllFilesAccess) {
                Card(Modifier.fillMaxWidth().padding(Dimens.screenPadding)) {
                    Column(Modifier.padding(Dimens.contentPadding)) {
                        Text("Search needs access to all files to look through your storage.")
                        TextButton(onClick = { FileUris.requestAllFilesAccess(context) }) { Text("Grant access") }
                    }
                }
            }
            if (state.tagSuggestions.isNotEmpty()) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = Dimens.screenPadding),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                ) {
                    items(state.tagSuggestions, key = { it.id }) { tag ->
                        SuggestionChip(
                            onClick = { vm.setFilters(state.filters.copy(tagIds = state.filters.tagIds + tag.id)) },
                            label = { Text("#${tag.name}") },
                        )
                    }
                }
            }
            Box(Modifier.fillMaxSize()) {
                when {
                    state.query.isBlank() && !state.filters.isActive && state.categories.isEmpty() -> RecentQueries(
                        queries = state.queryTags,
                        onPick = { recent ->
                            query.value = recent
                            onUseRecent(recent)
                        },
                    )
                    state.results.isEmpty() && !state.isSearching && !state.isIndexing -> EmptyState(
                        "No results",
                        "Try another name, fewer filters, or search in file contents.",
                        Modifier.align(Alignment.Center),
                    )
                    else -> LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            start = Dimens.screenPadding,
                            top = Dimens.itemSpacing,
                            end = Dimens.screenPadding,
                            bottom = floatingNavClearance,
                        ),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        items(state.results, key = { it.path }) { entry ->
                            val open = { if (entry.isDirectory) onOpenFolder(entry.path) else onOpenFile(entry) }
                            FileRow(
                                entry,
                                false,
                                parentPathOf(entry) == null,
                                open,
                                open,
                                { parentPathOf(entry)?.let(onOpenFolder) },
                                secondary = displayParentPath(entry, homePath, "Internal storage"),
                            )
                        }
                    }
                }
            }
        }
    }

    if (showFilters) {
        SearchFiltersSheet(
            filters = state.filters,
            onApply = {
                showFilters = false
                vm.setFilters(it)
            },
            onDismiss = { showFilters = false },
        )
    }
}

@Composable
private fun SearchField(
    query: MutableState<String>,
    expanded: MutableState<Boolean>,
    activeFilters: Int,
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    onClose: () -> Unit,
    onSubmit: () -> Unit,
    onOpenFilters: () -> Unit,
    onVoice: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Dimens.screenPadding, vertical = Dimens.itemSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester)
                .onFocusChanged { if (it.isFocused) expanded.value = true },
            placeholder = { Text("Search files") },
            leadingIcon = {
                if (expanded.value) {
                    IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Close search") }
                } else {
                    Icon(Icons.Filled.Search, null)
                }
            },
            trailingIcon = {
                if (query.value.isNotEmpty()) {
                    IconButton(onClick = { query.value = "" }) { Icon(Icons.Filled.Close, "Clear") }
                } else {
                    IconButton(onClick = onVoice) { Icon(Icons.Filled.Mic, "Voice search") }
                }
            },
            singleLine = true,
            shape = MaterialTheme.shapes.extraLarge,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                keyboard?.hide()
                onSubmit()
            }),
        )
        IconButton(onClick = onOpenFilters) {
            BadgedBox(badge = { if (activeFilters > 0) Badge { Text("$activeFilters") } }) {
                Icon(Icons.Filled.FilterList, stringResource(R.string.search_filters))
            }
        }
    }
}

@Composable
private fun RecentQueries(queries: List<String>, onPick: (String) -> Unit) {
    if (queries.isEmpty()) {
        EmptyState("Search your files", "Type a name, or try \"pdf larger than 10mb\" or \"photos from last week\".")
        return
    }
    LazyColumn(contentPadding = PaddingValues(Dimens.screenPadding)) {
        items(queries) { recent ->
            TextButton(onClick = { onPick(recent) }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.History, null, Modifier.size(18.dp))
                Text(recent, Modifier.weight(1f).padding(start = Dimens.itemSpacing))
            }
        }
    }
}

/** Leaves the search: hides the keyboard, collapses the field and clears the query. */
fun closeSearch(controller: SoftwareKeyboardController?, expanded: MutableState<Boolean>, query: MutableState<String>) {
    controller?.hide()
    expanded.value = false
    query.value = ""
}
