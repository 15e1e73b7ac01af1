package unnamed

import java.util.Comparator

/** Sorts vault entries by [VaultFile.sortKey], largest first. */
class DescendingItemComparator : Comparator<VaultFile> {
    /**
     * Swapping a and b reverses compareValues, so larger keys come first.
     */
    override fun compare(a: VaultFile, b: VaultFile) = compareValues(b.sortKey, a.sortKey)
}
