/*
 * Orders RemoteItem values newest first by passing b's date before a's to compareValues.
 */
package unnamed

import java.util.Comparator

internal class DateDescendingComparator<T : Any?> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as RemoteItem).date, (a as RemoteItem).date)
    }
}
