/*
 * Streams text from a native llama.cpp session as a Flow of events, one generation at a time. Each
 * collection takes the mutex, validates the request, creates and loads a native handle, then pulls
 * pieces until the native side returns null, emitting Token events and then Done. Failures become
 * one Error event, cancellation stops the session and rethrows, and the handle is stopped and
 * closed on every exit. The live handle is published so stop can interrupt it from another thread.
 */
package com.elmedor.fylofilemanager.data.chat

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.LocalGenerationRequest
import unnamed.LocalLlmRuntime
import unnamed.LocalRuntimeAvailability

internal class LlamaCppLocalLlmRuntime : LocalLlmRuntime {
    override val availability = LocalRuntimeAvailability(
        available = true,
        detail = "App-local llama.cpp is ready. Generation is offline and CPU-bound.",
        pinnedCommit = "22b69b6e92e831442fdd287901816ce3aa8a2b43",
    )
    private val mutex = Mutex()
    private val activeHandle = AtomicLong(0)

    override fun stream(request: LocalGenerationRequest): Flow<Event> = flow {
        // Holding the lock for the whole session keeps a second collector from creating a session
        // until the first has closed its handle.
        mutex.withLock {
            var handle = 0L
            try {
                validateRequest(request)
                handle = LlamaCppBridge.nativeCreate()
                check(handle != 0L) { "The local runtime could not allocate a generation session." }
                activeHandle.set(handle)
                LlamaCppBridge.nativeLoad(
                    handle = handle,
                    modelPath = request.modelFile.canonicalPath,
                    prompt = request.prompt,
                    contextTokens = request.contextTokens,
                    maxTokens = request.maxTokens,
                )
                while (true) {
                    currentCoroutineContext().ensureActive()
                    // A null piece ends generation, and empty pieces are skipped rather than
                    // emitted.
                    val piece = LlamaCppBridge.nativeNext(handle) ?: break
                    if (piece.isNotEmpty()) emit(Event.Token(piece))
                }
                currentCoroutineContext().ensureActive()
                emit(Event.Done)
            } catch (cause: CancellationException) {
                if (handle != 0L) runCatching { LlamaCppBridge.nativeStop(handle) }
                throw cause
            } catch (cause: Throwable) {
                emit(
                    Event.Error(
                        cause.message?.takeIf { it.isNotBlank() }
                            ?: "Local generation failed without producing an answer.",
                    ),
                )
            } finally {
                if (handle != 0L) {
                    runCatching { LlamaCppBridge.nativeStop(handle) }
                    runCatching { LlamaCppBridge.nativeClose(handle) }
                    // Clears the published handle only if it still holds this session's value.
                    activeHandle.compareAndSet(handle, 0)
                }
            }
        }
    }.flowOn(Dispatchers.Default)

    /**
     * Reads the published handle without taking the mutex, so it can reach a session while stream
     * holds the lock.
     */
    override fun stop() {
        val handle = activeHandle.get()
        if (handle != 0L) runCatching { LlamaCppBridge.nativeStop(handle) }
    }

    override fun release() {
        runCatching { LlamaCppBridge.nativeReleaseModel() }
    }

    private fun validateRequest(request: LocalGenerationRequest) {
        require(request.modelFile.isFile && request.modelFile.canRead()) {
            "The selected GGUF model file is missing or unreadable."
        }
        require(request.contextTokens in 512..8192) { "Context must be between 512 and 8192 tokens." }
        require(request.maxTokens in 1..2048) { "Generation must be between 1 and 2048 tokens." }
        // For example contextTokens 512 with maxTokens 512 passes both range checks but fails
        // here, while maxTokens 511 passes.
        require(request.maxTokens < request.contextTokens) { "The generation limit must be smaller than the context window." }
        require(request.prompt.isNotBlank() && request.prompt.length <= 32_000) { "The prepared prompt is empty or exceeds the local safety limit." }
    }

}
