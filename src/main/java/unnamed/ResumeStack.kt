/*
 * Records element/value pairs in parallel fixed-size arrays of capacity n, then walks the slots
 * from last to first, resuming each element with its value.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

class ResumeStack(private val context: CoroutineContext, n: Int) {
        private var size = 0
        private val values = arrayOfNulls<Any>(n)
        private val elements = arrayOfNulls<ResumableElement<Any?>>(n)

        fun push(element: ResumableElement<*>, value: Any?) {
            // Pushing more than n pairs throws ArrayIndexOutOfBoundsException.
            val idx = size
            values[idx] = value
            elements[idx] = element as ResumableElement<Any?>
            this.size = idx + 1
        }

        fun resumeAll(context: CoroutineContext) {
            val indices = elements.indices.reversed()
            for (i in indices) { // inverted elements
                elements[i]!!.resumeWithContext(context, values[i])
            }
        }
    }
