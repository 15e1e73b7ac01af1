/*
 * Runs an in-memory, retrieval-based chat over attached PDFs. attachPdf reads a content URI and
 * pulls text from each page with PDFBox. It splits that text into overlapping passages, embeds
 * each one and stores the result in passagesBySource under an id derived from the URI. ask embeds
 * the question, ranks the stored passages by dot product and builds a prompt from the best
 * excerpts and recent history, then streams the local model's tokens into an assistant message.
 * Every visible change goes out through one StateFlow. Attach, ask and stop refuse to start while
 * another is active, and stopActiveWork runs its follow-up only after the cancelled jobs have
 * ended.
 */
package com.elmedor.fylofilemanager.data.chat

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.OpenableColumns
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.FilterInputStream
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ChatMessage
import unnamed.ChatRole
import unnamed.LocalGenerationRequest
import unnamed.LocalLlmRuntime
import unnamed.LocalModelCatalog
import unnamed.MiniLmSentenceEmbedder
import unnamed.ModelId
import unnamed.PdfChatPhase
import unnamed.PdfChatState
import unnamed.PdfChunk
import unnamed.PdfSource
import unnamed.PluginSettingsStore
import unnamed.SemanticModelManager
import unnamed.SourceCitation

class PdfRagChatEngine(
    context: Context,
    private val semanticModelManager: SemanticModelManager,
    private val embedder: MiniLmSentenceEmbedder,
    private val chatModels: LocalModelCatalog,
    private val runtime: LocalLlmRuntime,
    private val pluginSettings: PluginSettingsStore
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed launch from cancelling the settings collector or other jobs
     * in this scope; work runs on the Default pool.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards passagesBySource together with the state updates that must stay consistent with it:
     * commit, removal, full clear and the retrieval snapshot.
     */
    private val lock = Any()
    /**
     * Volatile because these fields are read on the caller's thread and reassigned from
     * coroutines; every guard checks isActive rather than null.
     */
    @Volatile private var attachJob: Job? = null
    @Volatile private var askJob: Job? = null
    @Volatile private var stopJob: Job? = null
    @Volatile private var tickerJob: Job? = null
    private val passagesBySource = mutableMapOf<String, List<PdfChunk>>()
    private val mutableState = MutableStateFlow(PdfChatState())
    val state: StateFlow<PdfChatState> = mutableState.asStateFlow()

    init {
        // Stop any running work as soon as the local-chat plugin is switched off.
        scope.launch {
            // distinctUntilChanged makes stopWork run once per switch to disabled, including the
            // first emission if the plugin starts out disabled.
            pluginSettings.settingsState
                .map { it.isEnabled(ModelId.QWEN_LOCAL_CHAT) }
                .distinctUntilChanged()
                .collect { enabled -> if (!enabled) stopWork() }
        }
    }

    val runtimeStatus get() = runtime.availability

    fun attachPdf(uri: Uri) {
        // Requests that arrive while any attach, ask or stop is running are dropped without
        // feedback.
        if (attachJob?.isActive == true || askJob?.isActive == true || stopJob?.isActive == true) return
        attachJob = scope.launch {
            try {
                // Each require or requireNotNull throws with a user-facing message; the catch
                // below turns it into the ERROR phase.
                require(pluginSettings.settings.isEnabled(ModelId.QWEN_LOCAL_CHAT)) {
                    "Enable the Qwen local-chat plugin before attaching PDF data."
                }
                require(runtime.availability.available) { runtime.availability.detail }
                val selectedChatModel = requireNotNull(chatModels.selectUsableOption()) {
                    "No chat model is installed yet. Download one in Plugins."
                }
                chatModels.getManager(selectedChatModel).checkRequirements().let { gate ->
                    require(gate.allowed) {
                        gate.reason ?: "This device cannot run ${selectedChatModel.displayName()} safely right now."
                    }
                }
                require(semanticModelManager.isSupportedAndInstalled) {
                    "Open Settings → Experimental features, then download MiniLM semantic search before indexing PDF passages."
                }
                val (displayName, size) = readPdfMetadata(uri)
                // A negative size means the provider reported none; it is accepted, and
                // ByteLimitedInputStream then enforces the cap while reading. A reported size of 0
                // or of 70 MB is rejected before anything is read.
                require(size < 0L || size in 1..MAX_PDF_BYTES) {
                    "PDFs for chat must be readable and no larger than 64 MB."
                }
                mutableState.update { it.copy(phase = PdfChatPhase.EXTRACTING, progress = 0f, status = "Extracting bounded text from $displayName…", error = null) }
                val pages = extractPages(uri, displayName)
                require(pages.isNotEmpty()) { "No extractable text was found in this PDF." }
                // Used only as the progress denominator; it can exceed the 320-passage cap, so
                // progress may stop short until the final update sets 1f.
                val totalPassages = pages.sumOf { splitText(it.second).size }
                var processed = 0
                val embedded = mutableListOf<PdfChunk>()
                // nameUUIDFromBytes is deterministic, so attaching the same URI again replaces its
                // passages and source entry instead of adding a duplicate.
                val sourceId = UUID.nameUUIDFromBytes(uri.toString().toByteArray()).toString()
                for ((pageNumber, pageText) in pages) {
                    for (passage in splitText(pageText)) {
                        // Checked before each embedding so a stop takes effect between passages.
                        currentCoroutineContext().ensureActive()
                        mutableState.update {
                            it.copy(
                                phase = PdfChatPhase.EMBEDDING,
                                progress = processed.toFloat() / totalPassages.coerceAtLeast(1),
                                status = "Creating private MiniLM passage embeddings…"
                            )
                        }
                        embedded += PdfChunk(
                            sourceId = sourceId,
                            sourceName = displayName,
                            page = pageNumber,
                            text = passage,
                            embedding = embedder.embed(passage)
                        )
                        processed++
                        if (embedded.size >= MAX_TOTAL_PASSAGES) break
                    }
                    if (embedded.size >= MAX_TOTAL_PASSAGES) break
                }
                val source = PdfSource(sourceId, uri, displayName, pages.size, embedded.size)
                synchronized(lock) {
                    // The check is repeated inside the lock, so a cancel that arrives after
                    // embedding but before the commit keeps the passages out of memory.
                    ensureActive()
                    passagesBySource[sourceId] = embedded
                    mutableState.update {
                        it.copy(
                            phase = PdfChatPhase.IDLE,
                            sources = it.sources.filterNot { item -> item.sourceId == sourceId } + source,
                            status = "${embedded.size} bounded passages ready from $displayName.",
                            progress = 1f,
                            error = null
                        )
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so a stopped attach ends quietly instead of showing an
                // error.
                throw cancelled
            } catch (failure: Throwable) {
                // Every other failure, including an oversized stream or an unreadable PDF, becomes
                // the ERROR phase with its message.
                mutableState.update { it.copy(phase = PdfChatPhase.ERROR, error = failure.message ?: "The PDF could not be prepared.", status = "PDF attachment failed.") }
            } finally { attachJob = null }
        }
    }

    fun removeSource(sourceId: String) {
        if (attachJob?.isActive == true || askJob?.isActive == true || stopJob?.isActive == true) return
        // Passages and the source entry are removed under the same lock, so retrieval never sees
        // passages whose source is gone.
        synchronized(lock) {
            passagesBySource.remove(sourceId)
            mutableState.update { it.copy(sources = it.sources.filterNot { source -> source.sourceId == sourceId }, status = "Source removed from this in-memory chat.") }
        }
    }

    /**
     * Goes through stopActiveWork so messages are cleared only after any running generation has
     * ended and cannot append to them.
     */
    fun clearConversation() { stopActiveWork(::resetConversationState) }

    /**
     * Same ordering: running jobs are cancelled and joined before the passages and state are
     * wiped.
     */
    fun deleteAllData() { stopActiveWork(::clearPassagesState) }

    fun ask(question: String) {
        val text = question.trim()
        // Blank questions and questions asked during other work are ignored.
        if (text.isEmpty() || askJob?.isActive == true || attachJob?.isActive == true || stopJob?.isActive == true) return
        askJob = scope.launch {
            // Stays empty until the assistant placeholder exists; the catch block removes the
            // message with this id, and before that point it matches none of the UUID ids assigned
            // here.
            var assistantId = ""
            try {
                require(pluginSettings.settings.isEnabled(ModelId.QWEN_LOCAL_CHAT)) {
                    "Enable the local-chat plugin before generating an answer."
                }
                // MiniLM is required only when sources are attached; without sources the question
                // is answered as a plain assistant chat.
                val hasSources = state.value.sources.isNotEmpty()
                require(!hasSources || semanticModelManager.isSupportedAndInstalled) {
                    "Open Settings → Experimental features, then download MiniLM semantic search before asking questions about a PDF."
                }
                val selectedChatModel = requireNotNull(chatModels.selectUsableOption()) {
                    "No chat model is installed yet. Download one in Plugins."
                }
                val modelManager = chatModels.getManager(selectedChatModel)
                modelManager.checkRequirements().let { gate ->
                    require(gate.allowed) {
                        gate.reason ?: "This device cannot run ${selectedChatModel.displayName()} safely right now."
                    }
                }
                require(runtime.availability.available) { runtime.availability.detail }
                // Captured before the user message is added, so the history in the prompt excludes
                // the current question, which buildPrompt appends separately.
                val previousMessages = state.value.messages
                val userMessage = ChatMessage(UUID.randomUUID().toString(), ChatRole.USER, text)
                // The user message stays even if generation later fails; only the assistant
                // placeholder is removed then.
                mutableState.update { it.copy(messages = it.messages + userMessage, error = null) }
                val citedPassages = if (hasSources) {
                    mutableState.update { it.copy(phase = PdfChatPhase.RETRIEVING, progress = 0f, status = "Retrieving relevant PDF passages…") }
                    retrieve(text)
                } else emptyList()
                // Produces one citation per source and page, so three passages from page 4 give a
                // single citation.
                val citations = citedPassages.map { SourceCitation(it.sourceId, it.sourceName, it.page) }.distinctBy { Triple(it.sourceId, it.page, it.sourceName) }
                assistantId = UUID.randomUUID().toString()
                mutableState.update {
                    it.copy(
                        phase = PdfChatPhase.GENERATING,
                        messages = it.messages + ChatMessage(assistantId, ChatRole.ASSISTANT, "", citations),
                        progress = 0f,
                        generatedTokens = 0,
                        generationElapsedMillis = 0L,
                        status = "Warming up ${selectedChatModel.displayName()}…"
                    )
                }
                // elapsedRealtime is monotonic, so wall-clock changes do not distort the timer.
                val generationStartedAt = SystemClock.elapsedRealtime()
                var generatedTokens = 0
                // Cancels any ticker still running before starting a new one.
                tickerJob?.cancel()
                // Refreshes the elapsed time shown while an answer is being generated.
                tickerJob = scope.launch {
                    // Loops until cancelled in finally or by stopActiveWork; it writes only while
                    // the phase is GENERATING, so it never overwrites a Done or error state.
                    while (true) {
                        delay(500)
                        val elapsed = max(SystemClock.elapsedRealtime() - generationStartedAt, 0L)
                        mutableState.update {
                            if (it.phase == PdfChatPhase.GENERATING) it.copy(generationElapsedMillis = elapsed) else it
                        }
                    }
                }
                var generationCompleted = false
                // maxTokens of 512 is also the denominator of the progress bar below.
                runtime.stream(
                    LocalGenerationRequest(
                        modelFile = modelManager.getInstalledFile(),
                        prompt = buildPrompt(text, citedPassages, previousMessages),
                        contextTokens = 4096,
                        maxTokens = 512
                    )
                ).collect { event ->
                    if (!pluginSettings.settings.isEnabled(ModelId.QWEN_LOCAL_CHAT)) {
                        throw CancellationException("Qwen local chat was disabled.")
                    }
                    when (event) {
                        is Event.Token -> {
                            generatedTokens++
                            val generationElapsed = max(SystemClock.elapsedRealtime() - generationStartedAt, 0L)
                            // The ratio is capped at 0.95 so only Done shows 100%: 256 tokens give
                            // 0.5, and 500 tokens give 0.977, which is capped to 0.95.
                            val generationProgress = (generatedTokens.toFloat() / 512f)
                                .coerceIn(0f, 0.95f)
                            mutableState.update { current ->
                                current.copy(
                                    messages = current.messages.map { message ->
                                        if (message.id == assistantId) message.copy(content = message.content + event.text) else message
                                    },
                                    generatedTokens = generatedTokens,
                                    generationElapsedMillis = generationElapsed,
                                    progress = generationProgress,
                                    status = "Generating locally…"
                                )
                            }
                        }
                        is Event.Done -> {
                            // Recorded so a stream that finishes without Done can be detected
                            // after collect returns.
                            generationCompleted = true
                            val generationElapsed = max(SystemClock.elapsedRealtime() - generationStartedAt, 0L)
                            mutableState.update {
                                it.copy(
                                    phase = PdfChatPhase.IDLE,
                                    generatedTokens = generatedTokens,
                                    generationElapsedMillis = generationElapsed,
                                    progress = 1f,
                                    status = "${selectedChatModel.displayName()} · $generatedTokens tokens in ${formatDuration(generationElapsed)}." + if (citedPassages.isNotEmpty()) " Check cited pages against the source." else ""
                                )
                            }
                        }
                        is Event.Error -> throw IllegalStateException(event.message)
                    }
                }
                // A stream that completes without a Done event counts as a failure.
                check(generationCompleted) { "Local generation ended without a completion event." }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Throwable) {
                // Drops the assistant placeholder with any partial text but keeps the user's
                // question.
                mutableState.update {
                    it.copy(
                        phase = PdfChatPhase.ERROR,
                        messages = it.messages.filterNot { message -> message.id == assistantId },
                        error = failure.message ?: "Local generation failed.",
                        status = "No answer was generated."
                    )
                }
            } finally {
                // Runs on success, failure and cancellation, so the ticker never outlives its ask
                // job.
                tickerJob?.cancel()
                tickerJob = null
                askJob = null
            }
        }
    }

    fun stopWork() { stopActiveWork(::markStopped) }
    fun resetRuntimeAfterStop() { stopActiveWork(::resetRuntime) }

    /**
     * Integer division truncates: 75,500 ms becomes 75 s and formats as "1m 15s"; 900 ms gives
     * "0s", and negative values clamp to "0s".
     */
    fun formatDuration(milliseconds: Long): String {
        val totalSeconds = max(milliseconds / 1000L, 0L)
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return buildString {
            if (minutes > 0L) append("${minutes}m ")
            append("${seconds}s")
        }
    }

    // Cancels the running jobs, waits for them to finish and only then runs [afterStopped].
    private fun stopActiveWork(afterStopped: () -> Unit) {
        // The runtime is stopped synchronously first, so a blocked stream can end while its jobs
        // are being cancelled.
        runtime.stop()
        val previousStopJob = stopJob
        // Takes a snapshot of the jobs alive at call time; attach and ask refuse to start while
        // the new stop job is active.
        val activeJobs = listOfNotNull(askJob, tickerJob, attachJob)
        activeJobs.forEach(Job::cancel)
        stopJob = scope.launch {
            // Joining the previous stop keeps follow-up actions in call order, so a delete
            // followed by a clear runs in that sequence.
            previousStopJob?.join()
            activeJobs.forEach { it.join() }
            // A field is cleared only if it still holds a job that this call cancelled.
            if (askJob in activeJobs) askJob = null
            if (tickerJob in activeJobs) tickerJob = null
            if (attachJob in activeJobs) attachJob = null
            afterStopped()
        }
    }

    /**
     * Keeps messages and sources; only the phase and status change.
     */
    private fun markStopped() {
        mutableState.update {
            it.copy(
                phase = PdfChatPhase.IDLE,
                status = "Stopped. Attached sources remain available."
            )
        }
    }

    private fun resetConversationState() {
        mutableState.update {
            it.copy(
                messages = emptyList(),
                phase = PdfChatPhase.IDLE,
                error = null,
                status = "Conversation cleared. Attached PDFs remain indexed in memory."
            )
        }
    }

    private fun clearPassagesState() {
        synchronized(lock) {
            passagesBySource.clear()
            // The whole state is replaced, dropping sources, messages and error, inside the same
            // lock as the map clear so the two stay matched.
            mutableState.value =
                PdfChatState(status = "Attached PDF data deleted from memory. Source files and models were not changed.")
        }
    }

    private fun resetRuntime() {
        runtime.release()
    }

    private fun readPdfMetadata(uri: Uri): Pair<String, Long> {
        // This fallback is used when the provider returns no display name.
        var displayName = uri.lastPathSegment?.substringAfterLast('/') ?: "document.pdf"
        // Stays -1 when the provider reports no size, which attachPdf treats as unknown.
        var size = -1L
        appContext.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0) displayName = cursor.getString(nameIndex) ?: displayName
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
            }
        }
        return displayName to size
    }

    /**
     * Runs on the IO dispatcher; a null stream from the resolver becomes the "could not be opened"
     * error.
     */
    private suspend fun extractPages(uri: Uri, displayName: String): List<Pair<Int, String>> = withContext(Dispatchers.IO) {
        appContext.contentResolver.openInputStream(uri)?.use { rawInput ->
            PDDocument.load(ByteLimitedInputStream(rawInput)).use { document ->
                val pageCount = document.numberOfPages.coerceAtMost(MAX_PAGES)
                val stripper = PDFTextStripper()
                val pages = mutableListOf<Pair<Int, String>>()
                for (page in 1..pageCount) {
                    currentCoroutineContext().ensureActive()
                    // Setting the same start and end page makes getText return that single page,
                    // numbered from 1.
                    stripper.startPage = page
                    stripper.endPage = page
                    // Whitespace runs collapse to one space, then the page is trimmed and cut to
                    // 16,000 characters.
                    val text = WHITESPACE.replace(stripper.getText(document), " ").trim().take(MAX_PAGE_CHARACTERS)
                    // Blank pages are skipped but keep their real numbers, so citations still
                    // match the PDF.
                    if (text.isNotBlank()) pages += page to text
                    mutableState.update { it.copy(progress = page.toFloat() / pageCount.coerceAtLeast(1), status = "Extracting page $page of $pageCount from $displayName…") }
                }
                pages
            }
        } ?: error("The selected PDF could not be opened.")
    }

    private suspend fun retrieve(question: String): List<PdfChunk> {
        val queryEmbedding = embedder.embed(question)
        // The flattened list is copied under the lock, so ranking runs without holding it.
        val allPassages = synchronized(lock) { passagesBySource.values.flatten() }
        return allPassages.map { passage -> passage to dotProduct(queryEmbedding, passage.embedding) }
            .sortedByDescending { it.second }
            .take(TOP_PASSAGES)
            .filter { it.second >= MIN_RELEVANCE_SCORE }
            .map { it.first }
    }

    private fun buildPrompt(question: String, passages: List<PdfChunk>, history: List<ChatMessage>): String = buildString {
        // With excerpts, the instructions restrict the model to them and ask for inline page
        // citations; otherwise they set up a general assistant.
        if (passages.isNotEmpty()) {
            appendLine("You answer from the supplied PDF excerpts. If the excerpts are insufficient, say so plainly. Do not claim certainty or access to files you were not given.")
            appendLine("Cite supporting pages inline as [source name, p. N].")
        } else {
            appendLine("You are a concise, helpful assistant running entirely on the user's phone. Answer directly. If you do not know something, say so instead of inventing it.")
        }
        appendLine()
        passages.forEachIndexed { index, passage ->
            appendLine("Excerpt ${index + 1} [${passage.sourceName}, p. ${passage.page}]:")
            appendLine(passage.text)
            appendLine()
        }
        // Blank messages are dropped, then the last 8 are kept, each cut to 700 characters; any
        // role other than USER is labelled Assistant.
        val priorMessages = history.filter { it.content.isNotBlank() }.takeLast(HISTORY_MESSAGE_LIMIT)
        if (priorMessages.isNotEmpty()) {
            appendLine("Conversation so far:")
            priorMessages.forEach { message ->
                val role = if (message.role == ChatRole.USER) "User" else "Assistant"
                appendLine("$role: ${message.content.take(700)}")
            }
            appendLine()
        }
        append("User: $question")
        appendLine()
        // Ending on "Assistant:" leaves the model to continue as the assistant's turn.
        append("Assistant:")
    }

    // Splits long page text into overlapping windows of at most MAX_PASSAGE_CHARACTERS.
    private fun splitText(text: String): List<String> {
        // Text of 900 characters or fewer becomes a single passage.
        if (text.length <= MAX_PASSAGE_CHARACTERS) return listOf(text)
        val result = mutableListOf<String>()
        var start = 0
        // Also caps one page at 320 passages, the same limit attachPdf applies overall.
        while (start < text.length && result.size < MAX_TOTAL_PASSAGES) {
            val end = min(start + MAX_PASSAGE_CHARACTERS, text.length)
            result += text.substring(start, end)
            if (end == text.length) break
            // Windows overlap by 140 characters. For 2000 characters the passages are [0,900),
            // [760,1660) and [1520,2000). The start + 1 bound guarantees the start always
            // advances.
            start = max(end - PASSAGE_OVERLAP, start + 1)
        }
        return result
    }

    private fun dotProduct(left: FloatArray, right: FloatArray): Float {
        // Embeddings of different lengths score negative infinity, so they rank last and never
        // pass the relevance threshold.
        if (left.size != right.size) return Float.NEGATIVE_INFINITY
        var sum = 0f
        for (index in left.indices) sum += left[index] * right[index]
        return sum
    }

    // Fails once more than MAX_PDF_BYTES have been read from the underlying stream.
    private class ByteLimitedInputStream(input: InputStream) : FilterInputStream(input) {
        private var totalBytes = 0L

        /**
         * Only a real byte is counted; end of stream (-1) is not.
         */
        override fun read(): Int = super.read().also { byte -> if (byte >= 0) countBytes(1L) }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            super.read(buffer, offset, length).also { count -> countBytes(count.toLong()) }

        /**
         * Skipped bytes count toward the limit as well.
         */
        override fun skip(byteCount: Long): Long = super.skip(byteCount).also(::countBytes)

        private fun countBytes(byteCount: Long) {
            if (byteCount <= 0L) return
            totalBytes += byteCount
            // The limit is checked after adding, so the read that crosses 64 MB throws an
            // IllegalArgumentException from inside PDFBox's read.
            require(totalBytes <= MAX_PDF_BYTES) { "PDFs for chat cannot exceed 64 MB." }
        }
    }

    companion object {
        private val WHITESPACE = Regex("\\s+")
        private const val HISTORY_MESSAGE_LIMIT = 8
        /**
         * 64 MiB, which is 67,108,864 bytes, checked both against the reported size and while
         * reading.
         */
        private const val MAX_PDF_BYTES = 64L * 1024L * 1024L
        private const val MAX_PAGES = 120
        private const val MAX_PAGE_CHARACTERS = 16_000
        private const val MAX_PASSAGE_CHARACTERS = 900
        private const val PASSAGE_OVERLAP = 140
        private const val MAX_TOTAL_PASSAGES = 320
        private const val TOP_PASSAGES = 6
        private const val MIN_RELEVANCE_SCORE = 0.12f
    }
}
