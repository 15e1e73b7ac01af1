/*
 * Uses the wrapped comparator first and breaks ties by comparing RemoteItem names without regard
 * to case.
 */
package unnamed

import java.util.Comparator
import java.util.Locale

internal class ThenByNameComparator<T : Any>(private val comparator: Comparator<in T>) :
    Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = comparator.compare(a, b)
        if (result != 0) {
            return result
        }

        val aName = (a as RemoteItem).name
        val bName = (b as RemoteItem).name

        // Locale.ROOT keeps lowercasing independent of the device language, so "Report" and
        // "report" compare equal.
        val aLowercase = aName.lowercase(Locale.ROOT)
        val bLowercase = bName.lowercase(Locale.ROOT)

        return compareValues(aLowercase, bLowercase)
    }
}
