/*
 * Chooses the local runtime: devices without arm64-v8a among their supported ABIs get an
 * UnavailableRuntime explaining that requirement, and otherwise the native library is loaded
 * inside runCatching so a load failure also yields an UnavailableRuntime, whose detail carries the
 * failure message or the exception's class name.
 */
package com.elmedor.fylofilemanager.data.chat

import android.os.Build
import unnamed.LocalLlmRuntime
import unnamed.LocalRuntimeAvailability

object LocalLlmRuntimeFactory {
    fun create(): LocalLlmRuntime {
        if (Build.SUPPORTED_ABIS.none { it == "arm64-v8a" }) {
            return UnavailableRuntime(
                LocalRuntimeAvailability(
                    available = false,
                    detail = "Local Qwen generation requires a 64-bit ARM device (arm64-v8a).",
                    pinnedCommit = "22b69b6e92e831442fdd287901816ce3aa8a2b43",
                ),
            )
        }
        // Calling ensureLoaded first runs the bridge's initializer before the runtime is built.
        return runCatching { LlamaCppBridge.ensureLoaded(); LlamaCppLocalLlmRuntime() }
            .getOrElse { cause ->
                UnavailableRuntime(
                    LocalRuntimeAvailability(
                        available = false,
                        detail = "The pinned app-local llama.cpp runtime could not be loaded: ${cause.message ?: cause.javaClass.simpleName}.",
                        pinnedCommit = "22b69b6e92e831442fdd287901816ce3aa8a2b43",
                    ),
                )
            }
    }
}
