/*
 * Keeps every started press, focus and hover interaction in the queue and drops it when the
 * matching end or cancel arrives. It then ORs the tracker bit of each one still queued, so a bit
 * stays set until all interactions of that kind have ended.
 */
package unnamed

import androidx.compose.foundation.interaction.Interaction

import kotlinx.coroutines.flow.FlowCollector

class InteractionCollector(
	private val queue: ActionQueue<Interaction>,
	private val tracker: InteractionTracker,
) : FlowCollector<Interaction> {
	override suspend fun emit(value: Interaction): Unit {
		when (value) {
			is PressStart, is FocusEnter, is HoverEnter -> queue.add(value)
			is PressEnd -> queue.remove(value.start)
			is FocusExit -> queue.remove(value.start)
			is HoverExit -> queue.remove(value.start)
			is InteractionCancel -> queue.remove(value.start)
		}
		// Combine the flags of all interactions that are still active
		var activeFlags = 0
		queue.forEach { active ->
			activeFlags = activeFlags or when (active) {
				is PressStart -> tracker.pressed
				is FocusEnter -> tracker.focused
				is HoverEnter -> tracker.hovered
				else -> 0
			}
		}
		// Example: a press and a hover both active give 4 or 1 = 5.
		tracker.interactionCount.value = activeFlags
	}
}
