/*
 * Turns an InteractionSource into a bit set: hover is 1, focus is 2 and press is 4.
 * interactionCount changes only while collectInteractions is running, and the boolean getters test
 * its bits.
 */
package unnamed

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.InteractionSource

class InteractionTracker(
	val interactionSource: InteractionSource,
) {

	val hovered: Int = 0x00000001

	val focused: Int = 0x00000002

	val pressed: Int = 0x00000004

	val interactionCount = createCounter(initialValue = 0)

	/**
	 * Suspends for as long as the flow is collected. Each call starts with an empty queue.
	 */
	suspend fun collectInteractions() {
		val interactions = mutableQueueOf<Interaction>()
		interactionSource.interactions.collect(InteractionCollector(interactions, this))
	}

	val isHovered: Boolean
		get() = (interactionCount.value and hovered) != 0

	val isFocused: Boolean
		get() = (interactionCount.value and focused) != 0

	val isPressed: Boolean
		get() = (interactionCount.value and pressed) != 0
}
