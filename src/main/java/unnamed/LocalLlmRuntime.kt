package unnamed

import com.elmedor.fylofilemanager.data.chat.Event
import kotlinx.coroutines.flow.Flow

/** An on-device text generator: streams the answer to one prepared prompt as events. */
interface LocalLlmRuntime {
    val availability: LocalRuntimeAvailability

    fun stream(request: LocalGenerationRequest): Flow<Event>

    fun stop()

    fun release()
}
