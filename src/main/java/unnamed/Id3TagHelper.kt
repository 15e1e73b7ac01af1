package unnamed

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset

/**
 * Reads an audio file's details (title, artist, …) and writes them into MP3 files as an ID3v2.3
 * tag. Frames it doesn't edit (artwork, lyrics, …) are carried over as they are.
 */
object Id3TagHelper {

    data class AudioTags(
        val title: String = "",
        val artist: String = "",
        val album: String = "",
        val albumArtist: String = "",
        val genre: String = "",
        val year: String = "",
        val track: String = "",
        val comment: String = "",
    )

    /** Only MP3 files can be written. */
    fun canWrite(fileName: String): Boolean = fileName.endsWith(".mp3", ignoreCase = true)

    /** The details of [uri]: from its ID3 tag when it has one, else from the platform's reader. */
    fun readTags(context: Context, uri: Uri): AudioTags {
        val head = runCatching {
            context.contentResolver.openInputStream(uri)?.buffered()?.use { readTag(it)?.second }
        }.getOrNull()
        if (head != null) return tagsFrom(head)
        return runCatching {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(context, uri)
                    fun get(key: Int) = extractMetadata(key).orEmpty()
                    AudioTags(
                        title = get(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        artist = get(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        album = get(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        albumArtist = get(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST),
                        genre = get(MediaMetadataRetriever.METADATA_KEY_GENRE),
                        year = get(MediaMetadataRetriever.METADATA_KEY_YEAR),
                        track = get(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER).substringBefore('/'),
                    )
                } finally {
                    release()
                }
            }
        }.getOrDefault(AudioTags())
    }

    /** Writes the MP3 in [input] to [output] with its tag replaced by [tags]; empty fields are removed. */
    fun writeTags(input: InputStream, output: File, tags: AudioTags) {
        val buffered = input.buffered()
        val old = readTag(buffered)
        val kept = old?.second?.filter { it.id !in EDITED } ?: emptyList()
        val frames = kept + listOfNotNull(
            textFrame("TIT2", tags.title), textFrame("TPE1", tags.artist), textFrame("TALB", tags.album),
            textFrame("TPE2", tags.albumArtist), textFrame("TCON", tags.genre), textFrame("TYER", tags.year),
            textFrame("TRCK", tags.track), commentFrame(tags.comment),
        )
        val body = ByteArrayOutputStream()
        for (frame in frames) {
            body.write(frame.id.toByteArray(Charsets.ISO_8859_1))
            body.write(int32(frame.data.size))
            body.write(byteArrayOf(0, 0))
            body.write(frame.data)
        }
        output.parentFile?.mkdirs()
        output.outputStream().buffered().use { out ->
            out.write("ID3".toByteArray(Charsets.ISO_8859_1))
            out.write(byteArrayOf(3, 0, 0))
            out.write(syncsafe(body.size()))
            body.writeTo(out)
            // readTag left the stream right after the old tag: the audio follows unchanged.
            buffered.copyTo(out)
        }
    }

    private class Frame(val id: String, val data: ByteArray)

    private val EDITED = setOf("TIT2", "TPE1", "TALB", "TPE2", "TCON", "TYER", "TDRC", "TRCK", "COMM")

    /** Reads the ID3v2 tag at the start of [input], leaving the stream after it: its version and
     *  frames; null (nothing read) when there is none. */
    private fun readTag(input: InputStream): Pair<Int, List<Frame>>? {
        input.mark(10)
        val header = ByteArray(10)
        if (readFully(input, header) < 10 || header[0] != 'I'.code.toByte() || header[1] != 'D'.code.toByte() || header[2] != '3'.code.toByte()) {
            input.reset()
            return null
        }
        val version = header[3].toInt()
        val size = unsyncsafe(header, 6)
        val tag = ByteArray(size)
        readFully(input, tag)
        // An extended header is skipped: v2.4 counts it whole in a syncsafe size, v2.3 counts what
        // follows its 4-byte size.
        val extended = header[5].toInt() and 0x40 != 0
        var offset = when {
            !extended || size < 4 -> 0
            version >= 4 -> unsyncsafe(tag, 0)
            else -> 4 + int32At(tag, 0)
        }
        val frames = ArrayList<Frame>()
        while (offset + 10 <= size) {
            val id = String(tag, offset, 4, Charsets.ISO_8859_1)
            if (!id.all { it.isLetterOrDigit() }) break // padding
            val length = if (version >= 4) unsyncsafe(tag, offset + 4) else int32At(tag, offset + 4)
            if (length <= 0 || offset + 10 + length > size) break
            frames += Frame(id, tag.copyOfRange(offset + 10, offset + 10 + length))
            offset += 10 + length
        }
        return version to frames
    }

    private fun readFully(input: InputStream, into: ByteArray): Int {
        var total = 0
        while (total < into.size) {
            val read = input.read(into, total, into.size - total)
            if (read < 0) break
            total += read
        }
        return total
    }

    private fun tagsFrom(frames: List<Frame>): AudioTags {
        fun text(vararg ids: String) = ids.firstNotNullOfOrNull { id -> frames.firstOrNull { it.id == id } }?.let(::decodeText).orEmpty()
        val comment = frames.firstOrNull { it.id == "COMM" }?.let { frame ->
            // Encoding, language (3 bytes), a short description ending in a NUL, then the text.
            val encoding = frame.data.firstOrNull()?.toInt() ?: 0
            val rest = frame.data.copyOfRange(minOf(4, frame.data.size), frame.data.size)
            val split = decode(encoding, rest).split('\u0000', limit = 2)
            split.getOrNull(1) ?: split.first()
        }.orEmpty()
        return AudioTags(
            title = text("TIT2"), artist = text("TPE1"), album = text("TALB"), albumArtist = text("TPE2"),
            genre = text("TCON"), year = text("TYER", "TDRC").take(4), track = text("TRCK").substringBefore('/'),
            comment = comment.trimEnd('\u0000'),
        )
    }

    private fun decodeText(frame: Frame): String {
        if (frame.data.isEmpty()) return ""
        return decode(frame.data[0].toInt(), frame.data.copyOfRange(1, frame.data.size)).trimEnd('\u0000')
    }

    // A byte order mark inside the text (the second string of a COMM frame) is not part of it.
    private fun decode(encoding: Int, bytes: ByteArray): String = String(bytes, charsetFor(encoding)).replace("\uFEFF", "")

    private fun charsetFor(encoding: Int): Charset = when (encoding) {
        1 -> Charsets.UTF_16
        2 -> Charsets.UTF_16BE
        3 -> Charsets.UTF_8
        else -> Charsets.ISO_8859_1
    }

    /** A UTF-16 text frame (ID3v2.3 has no UTF-8); null for an empty value, which drops the frame. */
    private fun textFrame(id: String, value: String): Frame? {
        if (value.isEmpty()) return null
        return Frame(id, byteArrayOf(1) + utf16(value))
    }

    private fun commentFrame(value: String): Frame? {
        if (value.isEmpty()) return null
        return Frame("COMM", byteArrayOf(1) + "eng".toByteArray(Charsets.ISO_8859_1) + utf16("") + byteArrayOf(0, 0) + utf16(value))
    }

    /** UTF-16 with a byte order mark. */
    private fun utf16(value: String): ByteArray = byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + value.toByteArray(Charsets.UTF_16LE)

    private fun int32(value: Int) = byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())

    private fun int32At(bytes: ByteArray, at: Int): Int =
        (bytes[at].toInt() and 0xFF shl 24) or (bytes[at + 1].toInt() and 0xFF shl 16) or
            (bytes[at + 2].toInt() and 0xFF shl 8) or (bytes[at + 3].toInt() and 0xFF)

    private fun syncsafe(value: Int) = byteArrayOf(
        (value ushr 21 and 0x7F).toByte(), (value ushr 14 and 0x7F).toByte(), (value ushr 7 and 0x7F).toByte(), (value and 0x7F).toByte(),
    )

    private fun unsyncsafe(bytes: ByteArray, at: Int): Int =
        (bytes[at].toInt() and 0x7F shl 21) or (bytes[at + 1].toInt() and 0x7F shl 14) or
            (bytes[at + 2].toInt() and 0x7F shl 7) or (bytes[at + 3].toInt() and 0x7F)
}
