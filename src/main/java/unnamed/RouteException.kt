package unnamed

import java.io.IOException

/** Thrown when a route fails to connect. */
internal class RouteException
/** Constructs an `RouteException` with the specified cause.  */
    (val firstConnectException: IOException,) :
    RuntimeException(firstConnectException) {


    // Equals the first exception until addConnectException records a later one.
    var lastConnectException: IOException = firstConnectException
        private set

    /**
     * Adds `e` to the list of failures encountered by this route exception.
     */
    fun addConnectException(e: IOException) {
        // Later failures become suppressed exceptions of the cause, so one throw carries every
        // attempt.
        firstConnectException.addSuppressed(e)
        lastConnectException = e
    }


}
