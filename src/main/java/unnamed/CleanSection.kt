package unnamed

/**
 * One section of the memory cleaner: plain [files], or [groups] of duplicates or similar photos,
 * of which only the copies (never the kept file) are offered for cleaning. While [isLoading], the
 * section shows [progressDone] of [progressTotal].
 */
data class CleanSection(
    val kind: SectionKind,
    val files: List<FileEntry> = emptyList(),
    val groups: List<DuplicateGroup> = emptyList(),
    val isLoading: Boolean = false,
    val progressDone: Int = 0,
    val progressTotal: Int = 0,
) {
    /** Everything the section offers for cleaning: its files and every group's copies. */
    val allFiles: List<FileEntry> get() = files + groups.flatMap { it.others }

    /** The section has found something that can be selected. */
    val hasSelection: Boolean get() = !isLoading && allFiles.isNotEmpty()

    /** The section's files take up space. */
    val hasReclaimable: Boolean get() = allFiles.any { it.sizeBytes > 0L }

    /** The section without the [removed] paths; a group left with no copy is dropped. */
    fun removeGoneEntries(removed: Set<String>): CleanSection = if (removed.isEmpty()) this else copy(
        files = files.filter { it.path !in removed },
        groups = groups.mapNotNull { group ->
            if (group.keeper.path in removed) return@mapNotNull null
            val others = group.others.filter { it.path !in removed }
            if (others.isEmpty()) null else DuplicateGroup(group.keeper, others)
        },
    )
}
