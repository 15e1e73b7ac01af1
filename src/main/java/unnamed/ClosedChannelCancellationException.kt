/*
 * Cancellation exception that always carries the message "Closed channel.".
 */
package unnamed

import java.util.concurrent.CancellationException

class ClosedChannelCancellationException : CancellationException("Closed channel.")
