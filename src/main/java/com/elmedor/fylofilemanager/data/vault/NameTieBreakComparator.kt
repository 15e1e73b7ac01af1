package com.elmedor.fylofilemanager.data.vault

import java.io.File
import java.util.Locale

/** Falls back to a case-insensitive name order when [comparator] ties. */
class NameTieBreakComparator(private val comparator: Comparator<File>) : Comparator<File> {
    /**
     * Locale.ROOT keeps the order the same whatever the device language is.
     */
    override fun compare(a: File, b: File): Int =
        comparator.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
