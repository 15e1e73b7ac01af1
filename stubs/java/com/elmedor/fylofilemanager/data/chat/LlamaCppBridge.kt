// Stand-in for the JNI boundary of the native llama.cpp library (libfylo_llama.so, built for
// arm64-v8a from llama.cpp 22b69b6e), which can't be had here. It loads nothing and runs no model:
// a session's tokens are the words of the prompt it is given (after the prompt's first paragraph,
// the instructions), one word a token, up to maxTokens; never a fixed reply.
package com.elmedor.fylofilemanager.data.chat

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal object LlamaCppBridge {
    private class Session {
        @Volatile var pieces: List<String> = emptyList()
        @Volatile var next = 0
        @Volatile var stopped = false
    }

    private val handles = AtomicLong(0)
    private val sessions = ConcurrentHashMap<Long, Session>()

    fun nativeCreate(): Long = handles.incrementAndGet().also { sessions[it] = Session() }

    fun nativeLoad(handle: Long, modelPath: String, prompt: String, contextTokens: Int, maxTokens: Int) {
        val session = checkNotNull(sessions[handle]) { "Unknown generation session." }
        val body = prompt.substringAfter("\n\n", prompt).substringBeforeLast("Assistant:")
        session.pieces = body.split(Regex("\\s+")).filter { it.isNotEmpty() }.take(maxTokens)
            .mapIndexed { index, word -> if (index == 0) word else " $word" }
    }

    fun nativeNext(handle: Long): String? {
        val session = sessions[handle] ?: return null
        if (session.stopped || session.next >= session.pieces.size) return null
        return session.pieces[session.next++]
    }

    fun nativeStop(handle: Long) {
        sessions[handle]?.stopped = true
    }

    fun nativeClose(handle: Long) {
        sessions.remove(handle)
    }

    fun nativeReleaseModel() = Unit

    /** Nothing to load: the stand-in is always present. */
    fun ensureLoaded() = Unit
}
