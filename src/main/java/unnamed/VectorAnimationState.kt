/*
 * Animates each component of an AnimationVector with the spec that anims returns for that
 * component's index. Duration is the longest component duration; end velocity, velocity and value
 * go into vectors allocated on first use by copying the input and reused afterwards, so each call
 * overwrites the vector the previous call of that method returned.
 */
package unnamed

import androidx.compose.animation.core.AnimationVector

class VectorAnimationState<V : AnimationVector>(
	val anims: IndexedItemSource,
) : VectorizedSpec<V> {

	/**
	 * Uses one spec for every component.
	 */
	constructor(spec: VectorizedFiniteSpec): this(
		anims = object: IndexedItemSource {
			override fun get(index: Int): VectorizedFiniteSpec = spec
		}
	)

	override fun getDurationNanos(initialValue: V, targetValue: V, initialVelocity: V): Long {
		var maxDuration = 0L
		// A zero-size vector yields duration 0.
		for (i in 0 until initialValue.size) {
			val duration = anims[i]
				.getDurationNanos(initialValue[i], targetValue[i], initialVelocity[i])
			maxDuration = maxOf(duration, maxDuration)
		}
		return maxDuration
	}

	lateinit var endVelocityVector: V

	override fun getEndVelocity(initialValue: V, targetValue: V, initialVelocity: V): V {
		if (!::endVelocityVector.isInitialized) {
			endVelocityVector = AnimationVectors.copyOf(initialVelocity)
		}
		val endVelocityVector = endVelocityVector
		// Loops over the cached vector's size, fixed by the first call's input.
		for (i in 0 until endVelocityVector.size) {
			endVelocityVector[i] = anims[i]
				.getEndVelocity(initialValue[i], targetValue[i], initialVelocity[i])
		}
		return endVelocityVector
	}

	lateinit var velocityVector: V

	override fun getVelocity(
		playTimeNanos: Long,
		initialValue: V,
		targetValue: V,
		initialVelocity: V
	): V {
		if (!::velocityVector.isInitialized) {
			velocityVector = AnimationVectors.copyOf(initialVelocity)
		}
		val velocityVector = velocityVector
		for (i in 0 until velocityVector.size) {
			velocityVector[i] = anims[i]
				.getVelocity(playTimeNanos, initialValue[i], targetValue[i], initialVelocity[i])
		}
		return velocityVector
	}

	lateinit var valueVector: V

	override fun getValue(
		playTimeNanos: Long,
		initialValue: V,
		targetValue: V,
		initialVelocity: V
	): V {
		if (!::valueVector.isInitialized) {
			valueVector = AnimationVectors.copyOf(initialValue)
		}
		val valueVector = valueVector
		for (i in 0 until valueVector.size) {
			valueVector[i] = anims[i]
				.getValue(playTimeNanos, initialValue[i], targetValue[i], initialVelocity[i])
		}
		return valueVector
	}
}
