/*
 * Appends a STARTED or FINISHED record for a named, tagged work item to the list returned by v(),
 * through the suspending gj4.c call on yme.d.
 */
package unnamed

object WorkStatusUpdater {
    suspend fun addStartedStatus(name: String, tag: String) {
        gj4.c(yme.d, { pref: yme ->
            pref.v().add(wme(name, tag, wme.a.STARTED))
            Unit
        })
    }

    suspend fun addFinishedStatus(name: String, tag: String) {
        gj4.c(yme.d, { pref: yme ->
            pref.v().add(wme(name, tag, wme.a.FINISHED))
            Unit
        })
    }
}
