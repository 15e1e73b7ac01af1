package unnamed

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/** Lower-case hex digests of files and streams, read in 8 KB chunks. */
object FileHasher {
    /** SHA-256, the digest the file properties sheet shows. */
    fun hash(file: File): String = sha256(file)

    fun sha256(file: File): String = file.inputStream().use { sha256(it) }

    fun sha256(input: InputStream): String = digestHex(input, "SHA-256")

    fun digestHex(input: InputStream, algorithm: String): String {
        val digest = MessageDigest.getInstance(algorithm)
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
