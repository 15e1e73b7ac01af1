package unnamed

/** Упорядочивает файлы по lastModified, от новых к старым. */
class LastModifiedDescendingComparator : Comparator<FileItem> {
    /**
     * Arguments are swapped for descending order, so newer timestamps come first.
     */
    override fun compare(a: FileItem, b: FileItem): Int =
        compareValues(b.lastModified, a.lastModified)
}
