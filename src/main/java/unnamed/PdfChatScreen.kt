/*
 * Renders the on-device chat screen from a chat session held by the app container. It collects the
 * session, the model catalog, two chat-model download states, the retrieval model and settings as
 * lifecycle-aware state, and derives two gates from them. The chat gate needs chat enabled, a
 * supported runtime and an installed chat model; the attach gate also needs the retrieval model.
 * Every user action goes straight to the session (ask, stop, attach, remove, clear), the settings
 * store or a downloader, and the helper composables below only receive state and callbacks.
 * Leaving the screen clears the attached documents, and sources open in an external PDF viewer
 * through viewSourcePdf.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)

package unnamed

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * Opt-in on-device chat: plain questions, or questions about attached PDFs answered from
 * their retrieved pages with page citations. Shows model readiness, download progress and
 * a Stop control while a reply is generated.
 */
@Composable
fun PdfChatScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The context is captured here so the click handlers can later pass it to viewSourcePdf to
    // start the viewer activity.
    val context = LocalContext.current
    val container = LocalAppContainer.current
    // Each flow is collected with collectAsStateWithLifecycle, so the screen recomposes on every
    // emission, and collection pauses while the lifecycle is below STARTED.
    val chat by container.pdfChatSession().state.collectAsStateWithLifecycle()
    val modelsState by container.pluginPreferences.settingsState.collectAsStateWithLifecycle()
    val chatDownload by container.qwenChatModel().state.collectAsStateWithLifecycle()
    val otherChatDownload by container.otherChatModel().state.collectAsStateWithLifecycle()
    val retrieval by container.retrievalModel().state.collectAsStateWithLifecycle()
    // The catalog's enable flag is the consent switch. The hero's Enable button sets it, and
    // nothing else on this screen does.
    val chatEnabled = modelsState.isEnabled(ModelId.QWEN_LOCAL_CHAT)
    // The runtime availability is read as a plain property rather than a flow, so a change to it
    // only shows up when something else triggers a recomposition.
    val runtime = container.pdfChatSession().runtimeStatus
    // Either chat model counts as installed here, whichever one is selected. The hero, by
    // contrast, shows the download state of the currently selected model only.
    val chatModelInstalled = chatDownload.status == DownloadStatus.INSTALLED ||
        otherChatDownload.status == DownloadStatus.INSTALLED
    val retrievalInstalled = retrieval.phase == DownloadPhase.INSTALLED
    // chatReady gates plain chat (text field, Send, suggestions), while ready gates only the
    // Attach button. For example, if chat is enabled, the runtime is supported and a chat model is
    // installed but retrieval is not, then chatReady is true, ready is false, chat works,
    // attaching is disabled and RetrievalGateCard is shown.
    val chatReady = chatEnabled && runtime.available && chatModelInstalled
    val ready = chatReady && retrievalInstalled
    // The draft lives in plain remember, so it is kept only for as long as this composition
    // exists.
    var draft by remember { mutableStateOf("") }
    var showModelSheet by remember { mutableStateOf(false) }
    var showModelInfo by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // FyloSettings() stands in until the store's first emission, so until then the sheet marks the
    // default selected model.
    val settings by container.settingsRepository.settings.collectAsStateWithLifecycle(
        initialValue = FyloSettings(),
    )
    // This scope belongs to the composition, so a selection write launched from the sheet is
    // cancelled if the screen leaves before it finishes.
    val scope = rememberCoroutineScope()

    // Follow the newest message while its text streams in.
    LaunchedEffect(chat.messages.size, chat.messages.lastOrNull()?.content?.length) {
        // Both effect keys change on each streamed chunk, so the effect restarts every time.
        // runCatching absorbs the cancellation thrown when a newer key interrupts an animation
        // still in progress, as well as any other scroll failure.
        if (chat.messages.isNotEmpty()) {
            runCatching { listState.animateScrollToItem(chat.messages.lastIndex) }
        }
    }

    // OpenDocument yields null when the user cancels the picker, and in that case nothing is
    // attached. The MIME filter is supplied when the launcher is launched.
    val pickPdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) container.pdfChatSession().attachPdf(uri)
    }
    // onDispose runs when the screen leaves composition or the session instance changes, and it
    // drops the attached PDFs' data (passages and the conversation about them).
    DisposableEffect(container.pdfChatSession()) {
        onDispose { container.pdfChatSession().deleteAllData() }
    }
    // The sheet lists every chat model, with a check icon on the one whose key matches the stored
    // selection. Picking a model closes the sheet first, then persists the key asynchronously, and
    // the settings flow re-emits the new choice.
    if (showModelSheet) {
        val availableModels = container.localModelCatalog
        val selectedChatModelId = settings.chatModelId
        GroupedActionSheet(
            items = availableModels.availableOptions.map { model ->
                val installed = availableModels.getManager(model).isInstalled()
                ActionItem(
                    icon = if (model.id == selectedChatModelId) Icons.Default.Check else Icons.Default.AutoAwesome,
                    label = "${model.label} \u00b7 ${if (installed) model.memoryHint else "Not downloaded yet"}",
                    action = {
                        showModelSheet = false
                        scope.launch { PdfChatSendSuspend(container, model).run() }
                    },
                )
            },
            onDismissRequest = { showModelSheet = false },
            title = "Chat model",
        )
    }
    if (showModelInfo) {
        // The dialog always names the current model, which may differ from the one just picked
        // until the settings store emits.
        ChatModelInfoDialog(container.localModelCatalog.resolveSelected().label) { showModelInfo = false }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text("Chat") },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    actions = {
                        IconButton(onClick = { showModelInfo = true }, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.Default.Info, contentDescription = "Chat model details")
                        }
                        IconButton(onClick = { showModelSheet = true }, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.Default.Memory, contentDescription = "Choose chat model")
                        }
                        IconButton(
                            onClick = { container.pdfChatSession().clearConversation() },
                            shapes = IconButtonDefaults.shapes(),
                            enabled = chat.messages.isNotEmpty(),
                        ) {
                            Icon(Icons.Default.Delete, contentDescription = "Clear conversation")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            // The hero appears only while chat is not ready, and the retrieval card below appears
            // only once it is, so at most one of the two gate cards is ever visible.
            if (!chatReady) {
                val model = container.localModelCatalog.resolveSelected()
                val controller = container.localModelCatalog.getManager(model)
                // The download state shown follows the current model. The catalog's chat id
                // selects the first tracked download, and any other id selects the other one.
                val downloadState = if (model.modelId == ModelId.QWEN_LOCAL_CHAT) chatDownload else otherChatDownload
                ChatReadinessHero(
                    chatEnabled = chatEnabled,
                    description = runtime.detail,
                    runtimeSupported = runtime.available,
                    modelInstalled = chatModelInstalled,
                    modelName = model.label,
                    sizeMb = (model.downloadSize / 1048576L).toInt(),
                    downloadState = downloadState,
                    onEnable = { container.pluginPreferences.setFeatureEnabled(ModelId.QWEN_LOCAL_CHAT, true) },
                    onDownload = { controller.installOrResume() },
                    onPause = { controller.pause() },
                    onChangeModel = { showModelSheet = true },
                )
            }
            if (chatReady && !retrievalInstalled) {
                RetrievalGateCard(
                    state = retrieval,
                    onDownload = container.retrievalModel()::install,
                    onPause = container.retrievalModel()::pause,
                )
            }
            if (chat.sources.isNotEmpty()) {
                // The source list is capped at 92 dp tall and scrolls on its own, so several PDFs
                // do not push the message list off screen.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 92.dp),
                    contentPadding = PaddingValues(vertical = Spacing.smallMedium),
                    verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
                ) {
                    // Keying rows by document id keeps each row's identity when another document
                    // is removed.
                    items(chat.sources, key = { document -> document.sourceId }) { document ->
                        SourceRow(
                            document = document,
                            onOpen = { viewSourcePdf(context, document.uri) },
                            onRemove = { container.pdfChatSession().removeSource(document.sourceId) },
                        )
                    }
                }
            }
            if (chat.isGenerating) {
                // While generating or retrieving, the bar is indeterminate. In any other phase it
                // shows chat.progress clamped to 0..1, so 1.3 draws a full bar and -0.2 an empty
                // one.
                if (chat.phase != PdfChatPhase.GENERATING && chat.phase != PdfChatPhase.RETRIEVING) {
                    LinearWavyProgressIndicator(
                        progress = { chat.progress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    LinearWavyProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                if (chat.phase == PdfChatPhase.GENERATING) {
                    Surface(
                        shape = AppShapes.small,
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    ) {
                        // With zero generated tokens the label reports warming up. After that it
                        // shows the count, for example "42 tokens · 1m 5s · Stop available".
                        val progressText = if (chat.generatedTokens == 0) {
                            "Warming up locally \u00b7 ${formatElapsed(chat.generationElapsedMillis)} \u00b7 Stop available"
                        } else {
                            "${chat.generatedTokens} tokens \u00b7 ${formatElapsed(chat.generationElapsedMillis)} \u00b7 Stop available"
                        }
                        Text(
                            text = progressText,
                            modifier = Modifier.padding(horizontal = Spacing.medium, vertical = Spacing.extraSmall),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            // An error takes precedence over the status message, and the text colour switches to
            // the error colour to match.
            Text(
                text = chat.error ?: chat.status,
                color = if (chat.error != null) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // weight(1f) gives the message list all the height left between the status text and
            // the input row.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(vertical = Spacing.small),
                verticalArrangement = Arrangement.spacedBy(Spacing.small),
            ) {
                // The empty state is a list item so it scrolls with the messages. Its suggestions
                // stay disabled until chat is ready.
                if (chat.messages.isEmpty()) {
                    item {
                        ChatEmptyState(
                            onPrompt = { prompt -> container.pdfChatSession().ask(prompt) },
                            enabled = chatReady,
                        )
                    }
                }
                // Keying by message id lets a streaming reply recompose in place without the list
                // treating it as a new item.
                items(chat.messages, key = { message -> message.id }) { message ->
                    MessageBubble(
                        message = message,
                        documents = chat.sources,
                        onOpenSource = { uri -> viewSourcePdf(context, uri) },
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = Spacing.large),
                horizontalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Attaching needs both gates and no reply in progress. The launcher opens the
                // picker filtered to PDFs.
                FilledTonalIconButton(
                    onClick = { pickPdfLauncher.launch(arrayOf("application/pdf")) },
                    shapes = IconButtonDefaults.shapes(),
                    enabled = ready && !chat.isGenerating,
                ) {
                    Icon(Icons.Default.AttachFile, contentDescription = "Attach PDF")
                }
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it.take(2000) },
                    modifier = Modifier.weight(1f),
                    enabled = chatReady && !chat.isGenerating,
                    placeholder = {
                        Text(if (chat.sources.isEmpty()) "Message" else "Ask about the attached PDF")
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(
                        onSend = {
                            if (!draft.isBlank() && !chat.isGenerating) {
                                // The text is copied before the draft is cleared, so the session
                                // receives what was typed rather than the empty string.
                                val text = draft
                                draft = ""
                                container.pdfChatSession().ask(text)
                            }
                        },
                    ),
                    maxLines = 4,
                    shape = AppShapes.large,
                )
                // Stop replaces Send while generating and calls the session's stop method
                // directly.
                if (chat.isGenerating) {
                    FilledIconButton(
                        onClick = container.pdfChatSession()::stopWork,
                        shapes = IconButtonDefaults.shapes(),
                    ) {
                        Icon(Icons.Default.Stop, contentDescription = "Stop")
                    }
                } else {
                    // Send stays disabled until chat is ready and the draft has non-blank text. It
                    // clears the draft and then hands the copied text to the session.
                    FilledIconButton(
                        onClick = {
                            val text = draft
                            draft = ""
                            container.pdfChatSession().ask(text)
                        },
                        shapes = IconButtonDefaults.shapes(),
                        enabled = chatReady && !draft.isBlank(),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                    }
                }
            }
        }
    }
}

/**
 * Shows one message and at most one action, each chosen by the first matching case in order: chat
 * disabled, runtime unsupported, download busy, model missing, otherwise ready. For example, with
 * chat enabled, the runtime supported, the status PAUSED and no model installed, it shows the
 * download text with the size and a Resume button next to Change model.
 */
@Composable
private fun ChatReadinessHero(
    chatEnabled: Boolean,
    description: String,
    runtimeSupported: Boolean,
    modelInstalled: Boolean,
    modelName: String,
    sizeMb: Int,
    downloadState: DownloadState,
    onEnable: () -> Unit,
    onDownload: () -> Unit,
    onPause: () -> Unit,
    onChangeModel: () -> Unit,
) {
    // The polygon shape is remembered so it is built once rather than on every recomposition.
    val badgeShape = remember { PolygonShape(MaterialShapes.Cookie9Sided) }
    val downloading = downloadState.status == DownloadStatus.DOWNLOADING
    // Busy covers both downloading and verifying, and both show a progress bar, but only
    // downloading offers Pause.
    val busy = downloading || downloadState.status == DownloadStatus.VERIFYING
    // The hero turns primary-coloured only when the runtime is supported and a model is installed.
    // Because the hero is shown only when chat is not ready, that happens when chat is merely
    // disabled.
    val heroColor = if (runtimeSupported && modelInstalled) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceContainerHigh
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.large,
        color = heroColor,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Row(
            modifier = Modifier.padding(Spacing.large),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(shape = badgeShape, color = MaterialTheme.colorScheme.secondaryContainer) {
                Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.padding(Spacing.small))
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
            ) {
                Text("Private on-device chat", style = MaterialTheme.typography.titleMedium)
                Text(
                    text = when {
                        !chatEnabled ->
                            "Off by default. Enable only if you consent to local text generation, and to local PDF extraction if you attach one."
                        !runtimeSupported -> description
                        busy -> downloadState.message.orEmpty()
                        !modelInstalled -> "Download $modelName to start chatting. $sizeMb MB, once, and it stays on this device."
                        else -> "Model and app-bundled runtime are ready."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (busy) {
                    LinearWavyProgressIndicator(
                        progress = { downloadState.progress },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // This action chain follows the same order as the message text. As a result, an
                // unsupported runtime or a verifying download offers no button at all.
                if (!chatEnabled) {
                    Button(onClick = onEnable, shapes = ButtonDefaults.shapes()) {
                        Text("Enable on-device chat")
                    }
                } else if (!runtimeSupported) {
                    // Nothing to offer until the runtime is supported.
                } else if (downloading) {
                    OutlinedButton(onClick = onPause, shapes = ButtonDefaults.shapes()) {
                        Text("Pause")
                    }
                } else if (downloadState.status == DownloadStatus.VERIFYING) {
                    // Verification finishes on its own.
                } else if (!modelInstalled) {
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                        Button(onClick = onDownload, shapes = ButtonDefaults.shapes()) {
                            Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
                            // A paused download relabels the same button as Resume, and it still
                            // calls onDownload.
                            Text(if (downloadState.status == DownloadStatus.PAUSED) "Resume" else "Download")
                        }
                        OutlinedButton(onClick = onChangeModel, shapes = ButtonDefaults.shapes()) {
                            Text("Change model")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Gates PDF questions on the retrieval model and follows the same pattern as the hero: the phase
 * chooses between no action, Pause, nothing while verifying, or a download button.
 */
@Composable
private fun RetrievalGateCard(state: DownloadProgress, onDownload: () -> Unit, onPause: () -> Unit) {
    val phase = state.phase
    val downloading = phase == DownloadPhase.DOWNLOADING
    val busy = downloading || phase == DownloadPhase.VERIFYING
    val unsupported = phase == DownloadPhase.UNSUPPORTED
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.large,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
        ) {
            Text("Attaching a PDF needs one more model", style = MaterialTheme.typography.titleSmall)
            // The Elvis operator lets any message from the state replace both default texts. The
            // unsupported or default wording appears only when that message is null.
            Text(
                text = state.message ?: if (unsupported) {
                    "This device can't run the retrieval model, so PDF questions are unavailable. Plain chat still works."
                } else {
                    "A small retrieval model finds the right pages to answer from. About 90 MB, once. Plain chat works without it."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            if (busy) {
                LinearWavyProgressIndicator(
                    progress = { state.fraction },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Any phase not matched below falls through to the download button.
            if (unsupported) {
                // Plain chat stays available; there is nothing to download.
            } else if (downloading) {
                OutlinedButton(onClick = onPause, shapes = ButtonDefaults.shapes()) {
                    Text("Pause")
                }
            } else if (phase == DownloadPhase.VERIFYING) {
                // Verification finishes on its own.
            } else {
                Button(onClick = onDownload, shapes = ButtonDefaults.shapes()) {
                    Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
                    // When the download is paused, the same download callback is labelled as a
                    // resume.
                    Text(if (phase == DownloadPhase.PAUSED) "Resume retrieval model" else "Get the retrieval model")
                }
            }
        }
    }
}

/**
 * Lists fixed starter prompts that send directly through onPrompt when tapped. The remembered list
 * is built once per composition, so it never changes between recompositions.
 */
@Composable
private fun ChatEmptyState(onPrompt: (String) -> Unit, enabled: Boolean) {
    val suggestions = remember {
        listOf(
            "Explain what a GGUF file is",
            "Write a short packing list for a weekend trip",
            "Summarise the difference between RAM and storage",
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.large),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        Text("Chat runs entirely on this phone", style = MaterialTheme.typography.titleMedium)
        Text(
            text = "Nothing is uploaded. Ask anything, or attach a PDF to ask about that instead — answers about a document cite the page they came from. It can still be wrong, so check anything that matters.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        for (prompt in suggestions) {
            // Surface's enabled flag already blocks taps when the prompts are disabled. The check
            // inside onClick guards the same condition a second time.
            Surface(
                onClick = { if (enabled) onPrompt(prompt) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                shape = AppShapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = Spacing.medium, vertical = Spacing.small),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text(prompt, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * The whole row opens the document, while the close button removes it from the session. The counts
 * come from the document as given, for example "12 text pages · 48 passages".
 */
@Composable
private fun SourceRow(document: PdfSource, onOpen: () -> Unit, onRemove: () -> Unit) {
    Surface(shape = AppShapes.medium, color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpen)
                .padding(horizontal = Spacing.medium, vertical = Spacing.small),
            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Description, contentDescription = null)
            Column(modifier = Modifier.weight(1f)) {
                Text(document.displayName, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                Text(
                    text = "${document.pageCount} text pages \u00b7 ${document.passageCount} passages",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // This icon has no click handler of its own. Taps on it reach the row's clickable,
            // which opens the document.
            Icon(Icons.Default.OpenInNew, contentDescription = "Open source")
            IconButton(onClick = onRemove, shapes = IconButtonDefaults.shapes()) {
                Icon(Icons.Default.Close, contentDescription = "Remove PDF")
            }
        }
    }
}

/**
 * User bubbles take 88% of the width with a medium shape, and replies take the full width with a
 * large shape. Citation chips look up their document by id in the current list when tapped.
 */
@Composable
private fun MessageBubble(message: ChatMessage, documents: List<PdfSource>, onOpenSource: (Uri) -> Unit) {
    val isUser = message.role == ChatRole.USER
    Surface(
        modifier = Modifier.fillMaxWidth(if (isUser) 0.88f else 1f),
        shape = if (isUser) AppShapes.medium else AppShapes.large,
        color = if (isUser) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceContainerHigh
        },
        contentColor = if (isUser) {
            MaterialTheme.colorScheme.onPrimaryContainer
        } else {
            MaterialTheme.colorScheme.onSurface
        },
    ) {
        Column(
            modifier = Modifier.padding(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            // An empty reply is still being prepared; show a placeholder instead of a blank bubble.
            val body = message.content.ifBlank { "Warming up the local model… Live token progress and Stop are shown above." }
            Text(text = body, style = MaterialTheme.typography.bodyLarge)
            if (message.citations.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.extraSmall)) {
                    // At most four page citations; a tap opens the cited document.
                    for (source in message.citations.take(4)) {
                        Surface(
                            onClick = {
                                val document = documents.firstOrNull { it.sourceId == source.sourceId }
                                if (document != null) onOpenSource(document.uri)
                            },
                            shape = AppShapes.small,
                            color = MaterialTheme.colorScheme.tertiaryContainer,
                            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                        ) {
                            // A chip reads title, a middle dot, then the page, for example "Report
                            // · p. 7".
                            Text(
                                text = "${source.sourceName} \u00b7 p. ${source.page}",
                                modifier = Modifier.padding(horizontal = Spacing.small, vertical = Spacing.extraSmall),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Opens a PDF content URI in another app through a chooser. The ClipData carries the URI so that
 * the read-permission flag applies to it in the receiving app.
 */
private fun viewSourcePdf(context: Context, uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/pdf")
        clipData = ClipData.newRawUri("source PDF", uri)
        // Without this grant, the viewing app could not read a URI this app holds permission for.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // runCatching absorbs the failure if no activity can be started, so the tap simply does
    // nothing.
    runCatching { context.startActivity(Intent.createChooser(intent, "Open source PDF")) }
}

/**
 * Formats a duration as whole minutes and seconds with no hour unit. 125,900 ms becomes "2m 5s",
 * 59,999 ms becomes "59s", a negative value becomes "0s", and 3,700,000 ms becomes "61m 40s".
 */
private fun formatElapsed(milliseconds: Long): String {
    // The division truncates to whole seconds before clamping, so any value from -999 to 999 ms
    // gives 0.
    val totalSeconds = (milliseconds / 1000L).coerceAtLeast(0L)
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return if (minutes > 0L) "${minutes}m ${seconds}s" else "${seconds}s"
}
