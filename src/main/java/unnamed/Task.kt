/*
 * Defines a unit of work that can be paused, applied, checked for completion and cancelled.
 */
package unnamed

internal interface Task {
    fun requestPause(shouldPause: PauseSignal): Boolean
    fun apply()
    fun isFinished(): Boolean
    fun cancel()
}
