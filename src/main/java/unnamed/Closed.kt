/*
 * Holds an optional cause for a closed channel, and the shared CLOSED instance has none.
 */
package unnamed

public class Closed(
    public val cause: Throwable?
) {
    public val causeOrDefault: Throwable
        get() {
            // With a null cause, every read builds a new exception.
            return cause ?: ChannelClosedException("The channel was closed")
        }

    public override fun toString(): String {
        return "Closed[$causeOrDefault]"
    }

    public companion object {
        public val CLOSED: Closed = Closed(null)
    }
}
