/*
 * The reasons a plan can give for a SkippedItem.
 */
package unnamed

enum class SkipReason {
    NOT_ALLOWED,
    ALREADY_THERE,
    SAME_NAME,
    LIMIT,
}
