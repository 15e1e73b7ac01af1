/*
 * Declares a single-method interface turning a Tracker into a Tracker.
 */
package unnamed

fun interface TrackerFactory {
    fun attachTracker(tracker: Tracker): Tracker
}
