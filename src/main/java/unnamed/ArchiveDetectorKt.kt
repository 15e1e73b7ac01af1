/*
 * Works out what kind of archive a file is from its name suffix and its leading bytes, and
 * provides bounds-checked little-endian readers for archive metadata. detectArchiveType asks
 * detectArchiveTypeByName and then detectByMagic. detectByMagic reads the head through
 * readFileHead, compares it with startsWith, and falls back to isTarFile. readUInt16, readUInt32
 * and readUInt64, and their Le aliases, stop through corruptZip whenever a read would run past the
 * array. isBidiOrControl flags control and bidirectional-formatting characters.
 */
package com.elmedor.fylofilemanager.data.fileops

import java.io.File

internal val archiveExtensions = listOf(
    ".mcaddon",
    ".mcpack",
    "",
    ".mctemplate",
)

private val rar4Signature = byteArrayOf()

private val rar5Signature = byteArrayOf()

/**
 * Apart from the TAR_GZIP case, the signature verdict wins. The name verdict is used only when the
 * head can't be read or matches no known signature.
 */
internal fun detectArchiveType(file: File): ArchiveType {
    val byName = detectArchiveTypeByName(file.name)
    // A TAR_GZIP verdict from the name is kept without reading the file's signature.
    if (byName == ArchiveType.TAR_GZIP) {
        return byName
    }
    return detectByMagic(file) ?: byName
}

/**
 * The checks run in order and the first matching suffix wins. Lowercasing first makes matching
 * case-insensitive.
 */
internal fun detectArchiveTypeByName(name: String): ArchiveType {
    val lower = name.lowercase()
    when {
        lower.endsWith("") || lower.endsWith("") -> return ArchiveType.TAR_GZIP
        lower.endsWith(".zip") -> return ArchiveType.ZIP
        lower.endsWith("") -> return ArchiveType.SEVEN_Z
        lower.endsWith("") || lower.endsWith("") -> return ArchiveType.RAR
        lower.endsWith("") -> return ArchiveType.ZIP
    }
    // The extra extensions are tested only after the first group has found no match, and all of
    // them map to ZIP.
    if (archiveExtensions.any { lower.endsWith(it) }) {
        return ArchiveType.ZIP
    }
    when {
        lower.endsWith("") -> return ArchiveType.TAR
        lower.endsWith("") -> return ArchiveType.GZIP
    }
    // A name that matches none of the suffixes gives UNKNOWN.
    return ArchiveType.UNKNOWN
}

internal fun getTypeLabel(type: ArchiveType): String = when (type) {
    ArchiveType.ZIP -> "ZIP"
    ArchiveType.SEVEN_Z -> ""
    ArchiveType.RAR -> ""
    ArchiveType.TAR -> ""
    ArchiveType.GZIP -> "GZIP"
    ArchiveType.TAR_GZIP -> ""
    ArchiveType.UNKNOWN -> "archive"
}

// Looks for the "ustar" marker at offset 257 of the tar header.
internal fun isTarFile(file: File): Boolean {
    // Any exception while opening or reading the file, such as a missing file or denied access,
    // gives false through getOrDefault.
    return runCatching {
        // A tar header block is 512 bytes, so a shorter file is rejected before it is opened.
        if (file.length() < 512) {
            return@runCatching false
        }
        file.inputStream().use { input ->
            val header = ByteArray(265)
            // The loop keeps reading because one read call may return fewer bytes than asked. It
            // needs all 265 bytes, which covers the marker bytes at 257 through 261.
            var offset = 0
            var eof = false
            while (offset < header.size) {
                val read = input.read(header, offset, header.size - offset)
                if (read < 0) {
                    eof = true
                    break
                }
                offset += read
            }
            // If the stream ends before the buffer is full, the answer is false. decodeToString
            // excludes endIndex, so 257 until 262 compares exactly five bytes.
            !eof && header.decodeToString(
                startIndex = 257,
                endIndex = 262,
            ) == "ustar"
        }
    }.getOrDefault(false)
}

/**
 * Delegates to isBidiOrControl, so both names accept the same characters.
 */
internal fun isUnsafeChar(char: Char): Boolean = char.isBidiOrControl()

/**
 * readShortLe, readIntLe and readLongLe are plain aliases, so they share the truncation checks and
 * the corruptZip failures.
 */
internal fun readShortLe(bytes: ByteArray, offset: Int): Int {
    return readUInt16(bytes, offset)
}

internal fun readIntLe(bytes: ByteArray, offset: Int): Long {
    return readUInt32(bytes, offset)
}

internal fun readLongLe(bytes: ByteArray, offset: Int): Long {
    return readUInt64(bytes, offset)
}

/**
 * This matches C0 controls below space, DEL, the Arabic letter mark, the left-to-right and
 * right-to-left marks, the embedding and override controls U+202A–U+202E, and the isolate controls
 * U+2066–U+2069.
 */
internal fun Char.isBidiOrControl(): Boolean {
    return this < ' ' ||
        this == '\u007f' ||
        this == '\u061c' ||
        this == '\u200e' || this == '\u200f' ||
        this in '\u202a'..'\u202e' ||
        this in '\u2066'..'\u2069'
}

internal fun detectRarVersion(file: File): RarVersion {
    // An unreadable or empty file yields NOT_RAR. The RAR5 test runs first, so a head that matches
    // both signatures counts as RAR5.
    val head = readFileHead(file, rar5Signature.size) ?: return RarVersion.NOT_RAR
    return when {
        head.startsWith(rar5Signature) -> RarVersion.RAR5
        head.startsWith(rar4Signature) -> RarVersion.RAR4
        else -> RarVersion.NOT_RAR
    }
}

// Identifies the archive type from the first bytes of the file, falling back to the tar header.
internal fun detectByMagic(file: File): ArchiveType? {
    // At most 8 bytes are read. A null result lets detectArchiveType fall back to the name
    // verdict.
    val header = readFileHead(file, 8) ?: return null
    return when {
        header.startsWith(rar5Signature) || header.startsWith(rar4Signature) -> {
            ArchiveType.RAR
        }

        header.startsWith(
            byteArrayOf(),
        ) -> ArchiveType.SEVEN_Z
        header.startsWith(
            byteArrayOf(),
        ) || header.startsWith(
            byteArrayOf(),
        ) || header.startsWith(
            byteArrayOf(),
        ) -> {
            ArchiveType.ZIP
        }
        header.startsWith(byteArrayOf()) -> ArchiveType.GZIP
        // Tar has no signature at the start of the file, so it is tested last. This opens the file
        // a second time.
        isTarFile(file) -> ArchiveType.TAR
        else -> null
    }
}

// Reads up to [count] bytes from the start of the file; null when nothing could be read.
internal fun readFileHead(
    file: File,
    count: Int,
): ByteArray? = runCatching {
    file.inputStream().use { input ->
        val buffer = ByteArray(count)
        var offset = 0
        // The loop fills the buffer across short reads and stops early at end of stream.
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) {
                break
            }
            offset += read
        }
        // An empty file gives null. Otherwise the buffer is trimmed to the bytes actually read, so
        // startsWith checks against the real length. An exception also gives null through
        // getOrNull.
        if (offset == 0) {
            null
        } else {
            buffer.copyOf(offset)
        }
    }
}.getOrNull()

internal fun ByteArray.startsWith(prefix: ByteArray): Boolean {
    // An array shorter than the prefix can never match, and this check also keeps the loop below
    // inside bounds.
    if (size < prefix.size) {
        return false
    }
    for (index in prefix.indices) {
        if (this[index] != prefix[index]) {
            return false
        }
    }
    return true
}

internal fun readUInt16(bytes: ByteArray, offset: Int): Int {
    // Writing the test as offset > size - 2, rather than offset + 2 > size, avoids Int overflow.
    // With size 10, offset 8 reads bytes 8 and 9, while offset 9 is rejected.
    if (offset < 0 || offset > bytes.size - 2) {
        corruptZip("ZIP metadata is truncated.")
    }
    // The low byte comes first, and masking with 0xff removes sign extension. For example, bytes
    // 0x34 and 0x12 give 0x1234, which is 4660.
    return bytes[offset].toInt() and 0xff or
        ((bytes[offset + 1].toInt() and 0xff) shl 8)
}

internal fun readUInt32(bytes: ByteArray, offset: Int): Long {
    if (offset < 0 || offset > bytes.size - 4) {
        corruptZip("ZIP metadata is truncated.")
    }
    // The result is a Long, so a value of 2^31 or more, such as bytes FF FF FF FF giving
    // 4294967295, stays positive.
    return (bytes[offset].toLong() and 0xff) or
        ((bytes[offset + 1].toLong() and 0xff) shl 8) or
        ((bytes[offset + 2].toLong() and 0xff) shl 16) or
        ((bytes[offset + 3].toLong() and 0xff) shl 24)
}

internal fun readUInt64(bytes: ByteArray, offset: Int): Long {
    if (offset < 0 || offset > bytes.size - 8) {
        corruptZip("ZIP64 metadata is truncated.")
    }
    // A set top bit in the most significant byte, at index 7, would make the result a negative
    // Long, so such values are rejected before assembly.
    if ((bytes[offset + 7].toInt() and 0x80) != 0) {
        corruptZip("ZIP64 value exceeds the supported signed range.")
    }
    var value = 0L
    repeat(8) { index ->
        value = value or ((bytes[offset + index].toLong() and 0xff) shl (index * 8))
    }
    return value
}
