package unnamed

/**
 * Quick filters that augment the text query — extension whitelist
 * (e.g. "mp3, flac"), size and modification-time buckets, a files-vs-
 * folders cut and tags. Empty/`ANY` values mean "no filter".
 */
data class SearchFilters(
    val extensions: Set<String> = emptySet(),
    val size: SizeFilter = SizeFilter.ANY,
    val date: DateFilter = DateFilter.ANY,
    val kind: KindFilter = KindFilter.ALL,
    val tagIds: Set<String> = emptySet(),
) {
    val isActive: Boolean
        get() = extensions.isNotEmpty() ||
            size != SizeFilter.ANY ||
            date != DateFilter.ANY ||
            kind != KindFilter.ALL ||
            tagIds.isNotEmpty()

    /**
     * Apply this filter set to a single entry.
     */
    fun matches(entry: FileEntry, now: Long, tagsByPath: Map<String, List<Tag>>): Boolean {
        if (tagIds.isNotEmpty()) {
            // A path with no tag list fails; one matching tag id is enough to pass.
            val tags = tagsByPath[entry.path] ?: return false
            if (tags.none { it.id in tagIds }) return false
        }
        when (kind) {
            KindFilter.FILES -> if (entry.isDirectory) return false
            KindFilter.FOLDERS -> if (!entry.isDirectory) return false
            KindFilter.ALL -> Unit
        }
        if (extensions.isNotEmpty()) {
            // An extension filter always excludes folders, even when kind is ALL.
            if (entry.isDirectory) return false
            // Takes the text after the last dot, lowercased: "Song.MP3" gives "mp3".
            val ext = entry.name.substringAfterLast('.', "").lowercase()
            if (ext !in extensions) return false
        }
        // A size filter also drops folders; a size equal to the minimum passes.
        size.minimumBytes?.let { min ->
            if (entry.isDirectory || entry.sizeBytes < min) return false
        }
        // A zero or negative modification time fails any date filter.
        date.days?.let { days ->
            if (entry.lastModified <= 0L) return false
            // For days = 7 the cutoff is 604,800,000 ms before now; an entry exactly at the cutoff
            // passes.
            val cutoff = now - days.toLong() * 86_400_000L
            if (entry.lastModified < cutoff) return false
        }
        return true
    }

    /**
     * Number of active facet groups; each enabled facet counts once.
     */
    fun countActiveFilters(): Int = listOf(
        extensions.isNotEmpty(),
        size != SizeFilter.ANY,
        date != DateFilter.ANY,
        kind != KindFilter.ALL,
        tagIds.isNotEmpty(),
    ).count { it }

    companion object {
        /**
         * " .MP3, *.flac;ogg" gives mp3, flac, ogg in input order; tokens longer than 16
         * characters or holding other symbols are dropped.
         */
        fun parseExtensions(input: String): Set<String> = input
            .split(',', ' ', ';', '\n')
            .map { it.trim().trimStart('.', '*').lowercase() }
            .filter { it.isNotEmpty() && it.length <= 16 && it.all { c -> c.isLetterOrDigit() || c == '_' || c == '-' } }
            .toCollection(LinkedHashSet())
    }
}
