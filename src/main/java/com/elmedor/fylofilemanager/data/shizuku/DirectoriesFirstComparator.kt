/*
 * Sorts directories ahead of files; two entries of the same kind compare equal, leaving their
 * order to a tie-breaker.
 */
package com.elmedor.fylofilemanager.data.shizuku

import unnamed.FileEntry

internal class DirectoriesFirstComparator : Comparator<FileEntry> {
    override fun compare(a: FileEntry, b: FileEntry): Int = compareValues(b.isDirectory, a.isDirectory)
}
