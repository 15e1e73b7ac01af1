/*
 * Wraps another comparator and settles only its ties, comparing lowercased names so that entries
 * it ranks equal still sort alphabetically regardless of case.
 */
package com.elmedor.fylofilemanager.data.shizuku

import unnamed.FileEntry

internal class NameTieBreakComparator(
    private val base: Comparator<FileEntry>
) : Comparator<FileEntry> {
    override fun compare(a: FileEntry, b: FileEntry): Int {
        val primary = base.compare(a, b)
        return if (primary != 0) primary else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
