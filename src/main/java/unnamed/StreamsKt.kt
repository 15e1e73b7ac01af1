package unnamed

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/** Copy bytes from the receiver to [out]; returns the number copied. Stops on EOF. */
fun InputStream.copyTo(out: OutputStream, bufferSize: Int = 8 * 1024): Long {
    val buf = ByteArray(bufferSize)
    var bytes = 0L
    var n = read(buf)
    // Only a negative read result ends the copy; a read of 0 bytes loops again.
    while (n >= 0) {
        out.write(buf, 0, n)
        bytes += n
        n = read(buf)
    }
    return bytes
}

/** Read the whole stream into a byte array (closes nothing — the caller owns the stream). */
fun InputStream.readBytes(): ByteArray {
    // available() is only a hint; the buffer starts at 8 KiB or more and grows as needed.
    val buffer = ByteArrayOutputStream(maxOf(8 * 1024, available()))
    copyTo(buffer)
    return buffer.toByteArray()
}
