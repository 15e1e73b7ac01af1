package unnamed

/** Orders undo entries by their run time, newest first. */
class ReverseItemKeyComparator<T> : Comparator<T> {
    /**
     * The arguments are swapped for descending order. Elements that are not UndoEntry throw
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as UndoEntry).runAt, (a as UndoEntry).runAt)
}
