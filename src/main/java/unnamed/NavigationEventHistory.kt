/*
 * Stores navigation history as one flat list plus the index of its current entry, so back entries
 * come before the index and forward entries after it; equality and hashing depend on both values.
 */
package unnamed

class NavigationEventHistory(
    /**
     * The merged navigation history list, consisting of [backInfo] + [currentInfo] + [forwardInfo]
     */
    val mergedHistory: List<NavigationInfo>,
    /**
     * The index of the current navigation event within the merged history list
     */
    val currentIndex: Int,
) {
    init {
        // Since && binds tighter than ||, this accepts an empty list with -1 or an index inside
        // bounds; an empty list with index 0 fails.
        require(mergedHistory.isEmpty() && currentIndex == -1 || currentIndex in mergedHistory.indices) {
            "Invalid 'NavigationEventHistory' state: " +
                " 'currentIndex' must be within the bounds of 'mergedHistory' (or -1 if empty). " +
                "Received: currentIndex = '$currentIndex', bounds = '${mergedHistory.indices}'."
        }
    }

    constructor() : this(mergedHistory = listOf(), currentIndex = -1) {}

    /**
     * Back entries precede the current one, so two back entries put it at index 2.
     */
    constructor(
        currentInfo: NavigationInfo,
        backInfo: List<NavigationInfo>,
        forwardInfo: List<NavigationInfo>,
    ) : this(
        mergedHistory = mergeHistory(currentInfo, backInfo, forwardInfo),
        currentIndex = backInfo.size,
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as NavigationEventHistory

        if (currentIndex != other.currentIndex) return false
        if (mergedHistory != other.mergedHistory) return false

        return true
    }

    /**
     * Combines the same two fields equals compares, keeping equal objects' hashes equal.
     */
    override fun hashCode(): Int {
        var result = currentIndex
        result = 31 * result + mergedHistory.hashCode()
        return result
    }

    override fun toString(): String {
        return "NavigationEventHistory(currentIndex=$currentIndex," +
            " mergedHistory=$mergedHistory)"
    }

}

private inline fun mergeHistory(
    currentInfo: NavigationInfo,
    backInfo: List<NavigationInfo>,
    forwardInfo: List<NavigationInfo>,
): List<NavigationInfo> = buildList {
    // This back, current, forward order is what makes backInfo.size the current index.
    addAll(backInfo)
    add(currentInfo)
    addAll(forwardInfo)
}
