/*
 * Builds a single comparator from the FileSort's field, direction and folder flag, then returns a
 * sorted copy of the entries.
 */
package unnamed

import java.util.Locale

/** Orders a folder's entries by a [FileSort]; names break ties, case-insensitively. */
object FileSorter {
    fun sort(entries: List<FileEntry>, sort: FileSort): List<FileEntry> {
        val byField: Comparator<FileEntry> = when (sort.field) {
            SortField.NAME -> compareBy { it.name.lowercase(Locale.ROOT) }
            SortField.SIZE -> compareBy { it.sizeBytes }
            SortField.DATE_MODIFIED, SortField.DATE_ADDED -> compareBy { it.lastModified }
            SortField.TYPE -> compareBy { it.name.substringAfterLast('.', "").lowercase(Locale.ROOT) }
        }
        // Only the field comparison is reversed; the name tiebreak added next stays ascending.
        val directed = if (sort.direction == SortDirection.DESC) byField.reversed() else byField
        val withName = directed.thenBy { it.name.lowercase(Locale.ROOT) }
        // The folder key sits outside the direction, so folders stay on top even in DESC order,
        // because false sorts before true.
        val ordered = if (sort.foldersFirst) compareBy<FileEntry> { !it.isDirectory }.then(withName) else withName
        return entries.sortedWith(ordered)
    }
}
