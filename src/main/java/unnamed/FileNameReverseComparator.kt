package unnamed

import java.io.File

/** Orders files by name in descending order. */
class FileNameReverseComparator<T> : Comparator<T> {
    /**
     * The arguments are swapped for descending order. Elements that are not File throw
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as File).name, (a as File).name)
}
