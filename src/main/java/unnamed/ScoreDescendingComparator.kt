/*
 * Orders file entries by lastModified, newest first, because right is compared before left.
 */
package unnamed

class ScoreDescendingComparator : Comparator<FileEntry> {
    override fun compare(left: FileEntry, right: FileEntry): Int {
        return compareValues(right.lastModified, left.lastModified)
    }
}
