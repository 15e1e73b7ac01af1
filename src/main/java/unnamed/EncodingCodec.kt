package unnamed

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/** Bytes to text and back, keeping the charset and byte-order mark of the source. */
object EncodingCodec {
    class Decoded(val text: String, val charset: Charset, val hasBom: Boolean)

    /**
     * A UTF-8 or UTF-16 byte-order mark decides the charset. Without one the bytes are read as
     * UTF-8 when valid, otherwise as windows-1252.
     */
    fun decode(bytes: ByteArray): Decoded {
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            return Decoded(String(bytes, 3, bytes.size - 3, Charsets.UTF_8), Charsets.UTF_8, true)
        }
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
            return Decoded(String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE), Charsets.UTF_16LE, true)
        }
        if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
            return Decoded(String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE), Charsets.UTF_16BE, true)
        }
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            Decoded(decoder.decode(ByteBuffer.wrap(bytes)).toString(), Charsets.UTF_8, false)
        } catch (e: CharacterCodingException) {
            val fallback = Charset.forName("windows-1252")
            Decoded(String(bytes, fallback), fallback, false)
        }
    }

    /** Encodes [text] in [charset], with the charset's byte-order mark first when [hasBom]. */
    fun encode(text: String, charset: Charset, hasBom: Boolean): ByteArray {
        val body = text.toByteArray(charset)
        if (!hasBom) return body
        val bom = when (charset) {
            Charsets.UTF_8 -> byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
            Charsets.UTF_16LE -> byteArrayOf(0xFF.toByte(), 0xFE.toByte())
            Charsets.UTF_16BE -> byteArrayOf(0xFE.toByte(), 0xFF.toByte())
            else -> return body
        }
        return bom + body
    }
}
