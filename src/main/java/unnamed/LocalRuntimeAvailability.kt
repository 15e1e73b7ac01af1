/*
 * Whether the on-device runtime can run, why, and its pinned commit.
 */
package unnamed

data class LocalRuntimeAvailability(
    val available: Boolean,
    val detail: String,
    val pinnedCommit: String,
)
