/*
 * A Sequence that yields a seed value and then keeps applying a step function to the last yielded
 * item, ending at the first null from either function. Each iterator() call starts again from
 * getInitialValue. Values are computed lazily, one per hasNext or next call.
 */
package unnamed

class GeneratedSequence<T : Any>(
    private val getInitialValue: () -> T?,
    private val getNextValue: (T) -> T?
) : Sequence<T> {
    override fun iterator(): Iterator<T> =
        object : Iterator<T> {
            private var nextItem: T? = null

            // -2: nothing computed yet, -1: next item must be computed, 0: exhausted, 1: item ready
            private var nextState: Int = -2

            private fun advance() {
                nextItem = if (nextState == -2) getInitialValue() else getNextValue(nextItem!!)
                nextState = if (nextItem == null) 0 else 1
            }

            private fun getNext(): T {
                if (nextState < 0) advance()
                if (nextState == 0) IteratorUtil.noSuchElement()

                val result = nextItem!!
                // Setting the state to -1 leaves nextItem holding the value just returned, which
                // advance then passes to getNextValue.
                nextState = -1
                return result
            }

            override fun hasNext(): Boolean {
                if (nextState < 0) advance()
                return nextState == 1
            }

            override fun next(): T = getNext()
        }
}
