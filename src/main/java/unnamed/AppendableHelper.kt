/*
 * Appends one element to an Appendable: through the transform if one is given, otherwise directly
 * as a CharSequence or Char, else via toString; null matches the nullable CharSequence branch.
 */
package unnamed

import java.io.IOException

object AppendableHelper {
    @JvmStatic
    @Throws(IOException::class)
    fun <T> appendElement(appendable: Appendable, element: T, transform: ((T) -> CharSequence)?) {
        when {
            transform != null -> appendable.append(transform(element))
            element is CharSequence? -> appendable.append(element)
            element is Char -> appendable.append(element)
            else -> appendable.append(element.toString())
        }

    }
}
