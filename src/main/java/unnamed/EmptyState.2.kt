/*
 * A sealed BaseState branch whose only case is the singleton Empty.
 */
package unnamed

sealed class EmptyState : BaseState() {
    object Empty : EmptyState()
}
