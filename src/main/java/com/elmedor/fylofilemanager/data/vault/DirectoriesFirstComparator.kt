/*
 * Puts directories before plain files; files of the same kind compare equal.
 */
package com.elmedor.fylofilemanager.data.vault

import java.io.File

class DirectoriesFirstComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(b.isDirectory, a.isDirectory)
}
