package unnamed

import androidx.arch.core.executor.TaskExecutor

/** Creates a concurrent or a serial [TaskExecutor]. */
internal fun createExecutor(concurrent: Boolean = false): TaskExecutor =
    if (concurrent) ConcurrentTaskExecutor() else SerialTaskExecutor()
