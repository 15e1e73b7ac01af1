/*
 * Wraps two float sequences built from the given pairs, runs requireAscending on both at
 * construction, and maps values either way by calling interpolate with the sequences' roles
 * swapped.
 */
package unnamed

class BidirectionalFloatMap(vararg entries: Pair<Float, Float>) {

    private val inputs: mdc = mdc(entries.size).apply {
        for (entry in entries) g(entry.first)
    }

    private val outputs: mdc = mdc(entries.size).apply {
        for (entry in entries) g(entry.second)
    }

    init {
        inputs.requireAscending()
        outputs.requireAscending()
    }

    fun mapForward(input: Float): Float = inputs.interpolate(outputs, input)

    fun mapReverse(output: Float): Float = outputs.interpolate(inputs, output)

    companion object {
        // DEFAULT pairs 0 with 0 and 0.5 with 0.5, so both directions share the same points.
        val DEFAULT: BidirectionalFloatMap = BidirectionalFloatMap(
            0.0F to 0.0F,
            0.5F to 0.5F,
        )
    }
}
