/*
 * Serves when no local runtime can run: every stream emits a single Error carrying the
 * availability detail, and stop and release do nothing.
 */
package com.elmedor.fylofilemanager.data.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import unnamed.LocalGenerationRequest
import unnamed.LocalLlmRuntime
import unnamed.LocalRuntimeAvailability

internal class UnavailableRuntime(
    override val availability: LocalRuntimeAvailability,
) : LocalLlmRuntime {
    override fun stream(request: LocalGenerationRequest): Flow<Event> =
        flowOf(Event.Error(availability.detail))
    override fun stop() = Unit
    override fun release() = Unit
}
