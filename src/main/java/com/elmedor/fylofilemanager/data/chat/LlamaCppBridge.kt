package com.elmedor.fylofilemanager.data.chat

/**
 * JNI boundary for the pinned, app-local llama.cpp build.
 */
internal object LlamaCppBridge {
    /**
     * Touching any member of this object loads the library first; a missing library throws
     * UnsatisfiedLinkError at that point.
     */
    init {
        System.loadLibrary("fylo_llama")
    }

    /**
     * Callers treat a returned 0 as a failed allocation.
     */
    external fun nativeCreate(): Long
    external fun nativeLoad(handle: Long, modelPath: String, prompt: String, contextTokens: Int, maxTokens: Int)
    external fun nativeNext(handle: Long): String?
    external fun nativeStop(handle: Long)
    external fun nativeClose(handle: Long)
    external fun nativeReleaseModel()

    /** Touching the object runs its initializer, which loads the native library. */
    fun ensureLoaded() = Unit
}
