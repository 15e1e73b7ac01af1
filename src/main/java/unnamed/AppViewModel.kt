/*
 * Exposes the Application to view models; requireApplication casts it unchecked, so a wrong type
 * argument fails with ClassCastException where the caller uses the result, not inside the call.
 */
package unnamed

import android.app.Application

open class AppViewModel(
    @JvmField val application: Application
) : ClosableViewModel() {
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> requireApplication(): T = application as T
}
