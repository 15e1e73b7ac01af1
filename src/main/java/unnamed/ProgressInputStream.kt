package unnamed

import java.io.FilterInputStream
import java.io.InputStream

/**
 * Passes reads through to [source], calling [checkCancelled] before each read (it throws to stop)
 * and [onBytes] with the count of each read.
 */
class ProgressInputStream(
    source: InputStream,
    private val checkCancelled: () -> Unit,
    private val onBytes: (Long) -> Unit,
) : FilterInputStream(source) {
    override fun read(): Int {
        checkCancelled()
        val b = super.read()
        if (b >= 0) onBytes(1L)
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        checkCancelled()
        val n = super.read(b, off, len)
        if (n > 0) onBytes(n.toLong())
        return n
    }
}
