/*
 * Compares and hashes sets of header entries, each a name mapped to its list of values; the public
 * pair only forwards to entriesEquals and combineEntriesHash.
 */
package unnamed

class HeaderEntries private constructor() {
    companion object {
        @JvmStatic
        fun areEntriesEqual(
            set1: Set<Map.Entry<String, List<String>>>,
            set2: Set<Map.Entry<String, List<String>>>
        ): Boolean {
            return entriesEquals(set1, set2)
        }

        @JvmStatic
        fun computeEntriesHash(
            entries: Set<Map.Entry<String, List<String>>>,
            initialHash: Int
        ): Int {
            return combineEntriesHash(entries, initialHash)
        }

        @JvmStatic
        fun entriesEquals(
            first: Set<Map.Entry<String, List<String>>>,
            second: Set<Map.Entry<String, List<String>>>
        ): Boolean {
            // Set equality ignores order, and two entries match when both the key and the whole
            // value list are equal.
            return first == second
        }

        @JvmStatic
        fun combineEntriesHash(
            entries: Set<Map.Entry<String, List<String>>>,
            initialHash: Int
        ): Int {
            // For example, an initialHash of 2 gives 62 plus the set's hash; Int overflow wraps
            // silently.
            return initialHash * 31 + entries.hashCode()
        }
    }
}
