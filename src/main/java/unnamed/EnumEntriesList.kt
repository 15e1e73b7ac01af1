/*
 * Read-only list over an enum's constants array that answers membership and index lookups from an
 * element's ordinal instead of scanning.
 */
package unnamed

import kotlin.enums.EnumEntries

import java.io.Serializable

internal class EnumEntriesList<T : Enum<T>>(
    private val entries: Array<T>,
) : AbstractList<T>(), EnumEntries<T>, Serializable {
    override val size: Int
        get() = entries.size

    /**
     * The identity check at the ordinal's slot rejects constants that don't belong to this array.
     */
    override fun contains(element: T): Boolean = entries.getOrNull(element.ordinal) === element
    override fun get(index: Int): T = entries.getOrElse(index) { throw IndexOutOfBoundsException("index: $index, size: ${entries.size}") }
    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }
    /**
     * Constants are distinct, so the first index is also the last.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
