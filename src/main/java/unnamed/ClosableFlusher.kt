/*
 * Implements Closeable and Flushable with both methods empty, so calls have no effect.
 */
package unnamed

import java.io.Closeable
import java.io.Flushable

class ClosableFlusher : Closeable, Flushable {
    override fun close() {
    }

    override fun flush() {
    }
}
