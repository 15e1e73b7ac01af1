/*
 * Reads a ZIP archive's central directory from disk into a bounded preview of its entries, and
 * returns a preview without a listing for the other archive types it recognises. Both public
 * suspend entry points run on the IO dispatcher and check that the file exists and is readable.
 * Any exception other than cancellation becomes a failed Result. The ZIP path first finds the end
 * record in the file tail, following the ZIP64 locator and record when the classic fields are
 * saturated. It then checks the directory's extent against the configured ceilings and the archive
 * length, reads the directory into one byte array, and walks each header to decode names, sizes,
 * flags and mode bits. Counters and a set of normalized paths collected during that walk produce
 * the totals and the single notice; companion helpers judge entry names and strip extensions.
 */
package com.elmedor.fylofilemanager.data.fileops

import java.io.File
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.text.Normalizer
import java.util.concurrent.CancellationException
import java.util.zip.CRC32
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Bounded ZIP metadata reader. It reads the central directory after
 * EOCD/EOCD64 resolution and enforces strict bounds on its size and entries.
 *
 * Preview has a default entry ceiling so malformed or malicious listings
 * can't consume unbounded memory. Callers can raise the limit explicitly.
 */
class ArchivePreviewReader(
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES,
    private val maxCentralDirectoryBytes: Long = DEFAULT_MAX_CENTRAL_DIRECTORY_BYTES,
) {
    /**
     * Invalid limits fail at construction with IllegalArgumentException, before any file is
     * touched; for example, a maxEntries of 0 throws here.
     */
    init {
        require(maxEntries in 1..100_000) {
            "ZIP entry limit is outside the supported range."
        }
        // The 128 MiB ceiling also keeps the later byteCount.toInt() conversion in range, because
        // readZipEntries only reaches it after byteCount is checked against this limit.
        require(maxCentralDirectoryBytes in 1..128L * 1024L * 1024L) {
            "ZIP central-directory limit is outside the supported range."
        }
    }

    /**
     * Where the central directory lies, taken from the classic end record or the ZIP64 end record.
     * endRecordOffset is the position of whichever record was used, and the directory must end at
     * or before it.
     */
    internal data class CentralDirectory(
        val entryCount: Long,
        val byteCount: Long,
        val offset: Long,
        val endRecordOffset: Long,
    )

    /**
     * A null member means the matching 32-bit size was not saturated, so the caller keeps the
     * 32-bit value from the fixed header.
     */
    internal data class Zip64Sizes(
        val compressed: Long?,
        val uncompressed: Long?,
    )

    /**
     * Reads an archive and returns its entries.
     */
    suspend fun readPreview(archivePath: String): Result<ArchivePreview> =
        withContext(Dispatchers.IO) {
            try {
                val archive = File(archivePath)
                require(archive.exists() && archive.isFile) { "Archive not found." }
                require(archive.canRead()) { "Archive can't be read." }

                // The type comes only from the file name; the content is not inspected, so a ZIP
                // with another extension takes the non-ZIP branch.
                val type = com.elmedor.fylofilemanager.data.fileops.detectArchiveTypeByName(archive.name)
                val preview = when (type) {
                    ArchiveType.ZIP -> readZipEntries(archive)
                    // Non-ZIP formats get file-level metadata only, with every count left null and
                    // listingAvailable set to false.
                    ArchiveType.SEVEN_Z, ArchiveType.RAR,
                    ArchiveType.TAR, ArchiveType.GZIP, ArchiveType.TAR_GZIP -> buildPreview(archive, type)
                    ArchiveType.UNKNOWN -> error("Unsupported archive format: ${archive.name}")
                }
                Result.success(preview)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // All require and error failures below end up here, so their messages reach the
                // caller as Result.failure.
                Result.failure(e)
            }
        }

    /**
     * Reads a bounded ZIP container regardless of its file name extension.
     */
    suspend fun readZipContainer(archivePath: String): Result<ArchivePreview> =
        withContext(Dispatchers.IO) {
            try {
                val archive = File(archivePath)
                require(archive.exists() && archive.isFile) {
                    "ZIP container not found."
                }
                require(archive.canRead()) { "ZIP container can't be read." }
                // Unlike readPreview, this skips name-based detection and parses any readable file
                // as a ZIP.
                Result.success(readZipEntries(archive))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    private fun buildPreview(archive: File, type: ArchiveType): ArchivePreview {
        return ArchivePreview(
            archivePath = archive.absolutePath,
            archiveName = archive.name,
            archiveSizeBytes = archive.length(),
            archiveLastModified = archive.lastModified(),
            type = type,
            entries = emptyList(),
            totalEntryCount = null,
            fileCount = null,
            directoryCount = null,
            compressedBytes = null,
            uncompressedBytes = null,
            encryptedEntryCount = null,
            unsafeEntryCount = null,
            centralDirectoryBytes = null,
            listingAvailable = false,
            notice = "Entry-by-entry metadata preview is available for ZIP archives. " +
                "This ${getTypeLabel(type)} archive can still be extracted with path confinement.",
        )
    }

    /**
     * The order of checks matters: the end record is found first, then the counts and sizes are
     * limited, then the bounds are checked, and only then is the directory buffer allocated and
     * read.
     */
    private suspend fun readZipEntries(archive: File): ArchivePreview {
        return RandomAccessFile(archive, "").use { reader ->
            val length = reader.length()
            // 22 bytes is the fixed size of an end-of-central-directory record, so a shorter file
            // can't hold one.
            require(length >= 22) { "This ZIP is incomplete or malformed." }
            val directory = findEndRecord(reader, length)
            // This limit is applied before the ArrayList below is presized from entryCount, so a
            // forged count can't force a huge allocation.
            require(directory.entryCount <= maxEntries) {
                "Preview blocked: ZIP contains ${directory.entryCount} entries; the safe limit is $maxEntries."
            }
            require(directory.byteCount <= maxCentralDirectoryBytes) {
                "Preview blocked: ZIP central directory exceeds " +
                    "${maxCentralDirectoryBytes / 1_048_576L}"
            }
            // Values from the 64-bit ZIP64 fields can arrive negative, which would break the seek
            // and the arithmetic below.
            require(directory.offset >= 0 && directory.byteCount >= 0) {
                "ZIP central directory is invalid."
            }
            // The check is written as a subtraction so that a huge offset plus byteCount can't
            // overflow a Long and slip past.
            require(directory.offset <= length &&
                directory.byteCount <= length - directory.offset
            ) { "ZIP central directory points outside the archive." }
            // After the previous check the sum is at most the file length, so it can't overflow
            // here.
            require(directory.offset + directory.byteCount <= directory.endRecordOffset) {
                "ZIP central directory overlaps its end record."
            }

            // A cancellation check runs before what may be a read of up to
            // maxCentralDirectoryBytes.
            currentCoroutineContext().ensureActive()
            val metadata = ByteArray(directory.byteCount.toInt())
            reader.seek(directory.offset)
            reader.readFully(metadata)

            val entries = ArrayList<ArchiveEntry>(directory.entryCount.toInt())
            // Normalized paths seen so far; a failed add marks a collision between two entries.
            val paths = HashSet<String>()
            var compressedBytes = 0L
            var uncompressedBytes = 0L
            var directoryCount = 0
            var fileCount = 0
            var encryptedCount = 0
            var duplicateCount = 0
            var unsafeCount = 0
            var totalsOverflowed = false
            var protectedNames = false
            // Cursor into metadata pointing at the next central file header; each iteration
            // advances it by 46 plus the three variable lengths.
            var offset = 0

            repeat(directory.entryCount.toInt()) { index ->
                if (index and 0x7F == 0) currentCoroutineContext().ensureActive()
                // 46 bytes is the fixed header size, so every fixed field read below stays inside
                // metadata.
                require(offset <= metadata.size - 46) {
                    "ZIP central directory ended before all advertised entries."
                }
                require(readIntLe(metadata, offset) == 0x02014B50L) {
                    "ZIP central directory contains an invalid entry header."
                }

                // These are the fixed central-header offsets from the ZIP format: flags 8, method
                // 10, sizes 20 and 24, name/extra/comment lengths 28–32, external attributes 38.
                val flags = readShortLe(metadata, offset + 8)
                val method = readShortLe(metadata, offset + 10)
                val shortCompressed = readIntLe(metadata, offset + 20)
                val shortUncompressed = readIntLe(metadata, offset + 24)
                val nameLength = readShortLe(metadata, offset + 28)
                val extraLength = readShortLe(metadata, offset + 30)
                val commentLength = readShortLe(metadata, offset + 32)
                val externalAttributes = readIntLe(metadata, offset + 38)
                // An empty or over-long name fails the whole preview rather than just skipping
                // that entry.
                require(nameLength in 1..4096) {
                    "Preview blocked: ZIP entry name exceeds 4096 bytes."
                }
                // The sum is computed as a Long; three 16-bit lengths can reach 196605, and adding
                // them to offset in Int arithmetic could wrap.
                val variableLength = nameLength.toLong() + extraLength + commentLength
                require(variableLength <= Int.MAX_VALUE &&
                    offset + 46L + variableLength <= metadata.size
                ) { "ZIP entry metadata extends beyond the central directory." }

                // Name, extra field and comment follow the fixed header back to back in that
                // order.
                var nameOffset = offset + 46
                val extraOffset = nameOffset + nameLength
                val commentOffset = extraOffset + extraLength
                val rawName = decodeEntryName(
                    metadata, nameOffset, nameLength, flags, extraOffset, extraLength,
                )
                val normalizedName = rawName.replace('\\', '/')
                // The ZIP64 extra field is only consulted when at least one 32-bit size holds the
                // 0xFFFFFFFF marker, and only the saturated sizes are asked for.
                val (compressedSize, uncompressedSize) = if (shortCompressed != 0xFFFFFFFFL &&
                    shortUncompressed != 0xFFFFFFFFL
                ) Zip64Sizes(null, null)
                else readZip64Sizes(
                    metadata,
                    extraOffset,
                    extraLength,
                    needsUncompressed = shortUncompressed == 0xFFFFFFFFL,
                    needsCompressed = shortCompressed == 0xFFFFFFFFL,
                )
                val compressed = compressedSize ?: shortCompressed
                val uncompressed = uncompressedSize ?: shortUncompressed
                // The Unix mode sits in the high 16 bits of the external attributes; for example
                // 0xA1FF0000 gives mode 0xA1FF, whose type bits 0xA000 mark a symlink.
                val mode = (externalAttributes ushr 16).toInt()
                val symlink = mode and 0xF000 == 0xA000
                // An entry counts as a directory by any one of three signs: a trailing slash, the
                // MS-DOS directory attribute bit 0x10, or the Unix directory type 0x4000.
                val directoryFlag = normalizedName.endsWith('/') ||
                    externalAttributes.toLong() and 0x10L != 0L ||
                    mode and 0xF000 == 0x4000
                // Collisions are judged on this form, so "a/./b", "a//b" and an NFD spelling of
                // the same name all count as one path.
                val normalized = normalizeEntryPath(normalizedName)
                // An entry whose path normalizes to nothing, such as "./", is never counted as a
                // duplicate.
                val duplicate = normalized.isNotEmpty() && !paths.add(normalized)
                val unsafe = isUnsafeEntryName(rawName) || symlink || duplicate
                // Bit 0 marks traditional encryption and bit 6 marks strong encryption; either one
                // flags the entry.
                val encrypted = (flags and 0x41) != 0
                // The displayed name replaces each unsafe character with U+FFFD, while the unsafe
                // check above uses the raw name.
                val safeName = sanitizeEntryName(normalizedName)
                // An entry with exactly this marker name sets protectedNames, which changes the
                // notice shown for the archive.
                if (normalizedName == ".fylo-encrypted-names") {
                    protectedNames = true
                }
                // For example, "docs/a.txt" gives "docs"; a name with no slash, such as "a.txt",
                // gives itself; "/a" yields a blank value and falls back to safeName.
                val parent = safeName.trimEnd('/').substringBeforeLast('/')
                    .ifBlank { safeName }
                // Depth is the number of slashes after trimming; "a/b/c.txt" gives 2, and the
                // result is capped at 12.
                val depth = safeName.trim('/').count { it == '/' }.coerceAtMost(12)

                if (directoryFlag) directoryCount++ else fileCount++
                if (encrypted) encryptedCount++
                if (duplicate) duplicateCount++
                if (unsafe) unsafeCount++
                val nextCompressed = saturatingAdd(compressedBytes, compressed)
                val nextUncompressed = saturatingAdd(uncompressedBytes, uncompressed)
                // The flag latches the first time a positive size pushes a total from below
                // Long.MAX_VALUE up to it.
                totalsOverflowed = totalsOverflowed ||
                    nextCompressed == Long.MAX_VALUE && compressedBytes != Long.MAX_VALUE && compressed > 0 ||
                    nextUncompressed == Long.MAX_VALUE && uncompressedBytes != Long.MAX_VALUE && uncompressed > 0
                compressedBytes = nextCompressed
                uncompressedBytes = nextUncompressed

                entries += ArchiveEntry(
                    name = safeName,
                    parentPath = parent,
                    depth = depth,
                    isDirectory = directoryFlag,
                    compressedBytes = compressed,
                    uncompressedBytes = uncompressed,
                    isEncrypted = encrypted,
                    isSymlink = symlink,
                    isUnsafe = unsafe,
                    method = method.zipMethodName(),
                )
                // The cursor skips the comment to land on the next header;
                // checkCentralDirectoryTail checks where it finally stops.
                offset = commentOffset + commentLength
            }

            // After the advertised entries, the directory must end exactly, or hold only a single
            // digital-signature record.
            checkCentralDirectoryTail(metadata, offset)

            ArchivePreview(
                archivePath = archive.absolutePath,
                archiveName = archive.name,
                archiveSizeBytes = length,
                archiveLastModified = archive.lastModified(),
                type = ArchiveType.ZIP,
                entries = entries,
                totalEntryCount = entries.size,
                fileCount = fileCount,
                directoryCount = directoryCount,
                compressedBytes = compressedBytes,
                uncompressedBytes = uncompressedBytes,
                encryptedEntryCount = encryptedCount,
                unsafeEntryCount = unsafeCount,
                centralDirectoryBytes = directory.byteCount,
                totalsOverflowed = totalsOverflowed,
                protectedNames = protectedNames,
                listingAvailable = true,
                notice = when {
                    // Only one notice is shown, chosen in priority order: collisions, then unsafe
                    // paths, then protected names, then encryption.
                    duplicateCount > 0 ->
                        "$duplicateCount colliding output path" +
                            "${if (duplicateCount == 1) "" else ""} detected. Extraction is blocked."
                    unsafeCount > 0 ->
                        "$unsafeCount unsafe path" +
                            "${if (unsafeCount == 1) "" else ""} detected. Extraction is blocked."
                    protectedNames ->
                        "Real entry names are protected in Fylo's encrypted manifest. " +
                            "Neutral stored names are shown until password-authenticated extraction."
                    encryptedCount > 0 ->
                        "$encryptedCount encrypted " +
                            "entr${if (encryptedCount == 1) "" else ""}. " +
                            "A password may be required."
                    else -> null
                },
            )
        }
    }

    /** Joins the non-empty, non-"." segments of an NFC-normalized entry path. */
    private fun normalizeEntryPath(path: String): String =
        Normalizer.normalize(path, Normalizer.Form.NFC)
            .replace('\\', '/')
            .split('/')
            .filter { it.isNotEmpty() && it != "." }
            .joinToString("/")

    /**
     * 65557 is the 22-byte record plus the largest possible 65535-byte comment, so any valid end
     * record lies within this tail.
     */
    private fun findEndRecord(reader: RandomAccessFile, sourceLength: Long): CentralDirectory {
        val tailLength = min(sourceLength, (65_557L).toLong()).toInt()
        val tail = ByteArray(tailLength)
        val tailOffset = sourceLength - tailLength
        reader.seek(tailOffset)
        reader.readFully(tail)

        // lastCompleteEocd is a record whose comment ends exactly at the end of the file and is
        // taken at once. lastTrustedEocd is the first candidate found from the end whose directory
        // passes isValidCentralDirectory.
        var lastCompleteEocd = -1
        var lastTrustedEocd = -1
        // The scan runs backwards, from the last position that can hold a full 22-byte record down
        // to the start of the tail.
        for (position in tail.size - 22 downTo 0) {
            if (readIntLe(tail, position) != 0x06054B50L) continue
            val variableEnd = position + 22 + readShortLe(tail, position + 20)
            when {
                variableEnd == tail.size -> {
                    lastCompleteEocd = position
                    break
                }
                // A comment length that would run past the end of the file disqualifies this
                // candidate.
                variableEnd > tail.size -> Unit
                // Once a trusted candidate exists, the scan only keeps looking for a complete one.
                lastTrustedEocd >= 0 -> Unit
                isValidCentralDirectory(reader, tail, position, tailOffset, sourceLength) -> {
                    lastTrustedEocd = position
                }
            }
        }
        // A complete record, if one was found, takes precedence over a trusted one.
        if (lastCompleteEocd >= 0) lastTrustedEocd = lastCompleteEocd

        require(lastTrustedEocd >= 0) {
            "ZIP end record wasn't found within the bounded search window."
        }
        val eocd = tailOffset + lastTrustedEocd
        val thisDisk = readShortLe(tail, lastTrustedEocd + 4)
        val directoryDisk = readShortLe(tail, lastTrustedEocd + 6)
        val entriesOnDisk = readShortLe(tail, lastTrustedEocd + 8)
        val totalEntries = readShortLe(tail, lastTrustedEocd + 10)
        val centralSize = readIntLe(tail, lastTrustedEocd + 12)
        val centralOffset = readIntLe(tail, lastTrustedEocd + 16)
        // Both disk numbers must be 0, so only single-part archives are accepted.
        require(thisDisk == 0 && directoryDisk == 0) {
            "Multi-part ZIP archives aren't supported."
        }
        // A saturated field in any of the four places means the real values live in the ZIP64 end
        // record.
        val usesZip64 = entriesOnDisk == 0xFFFF || totalEntries == 0xFFFF ||
            centralSize == 0xFFFFFFFFL || centralOffset == 0xFFFFFFFFL
        if (!usesZip64) {
            require(entriesOnDisk == totalEntries) {
                "Multi-part ZIP archives aren't supported."
            }
            return CentralDirectory(
                entryCount = totalEntries.toLong(),
                byteCount = centralSize,
                offset = centralOffset,
                endRecordOffset = eocd,
            )
        }

        // The ZIP64 locator is the 20 bytes directly before the classic end record.
        require(eocd >= 20) { "ZIP64 locator is missing." }
        val locator = ByteArray(20)
        reader.seek(eocd - 20)
        reader.readFully(locator)
        require(readIntLe(locator, 0) == 0x07064B50L) { "ZIP64 locator is missing." }
        val locatedDisk = readIntLe(locator, 4)
        val end64Offset = readLongLe(locator, 8)
        val totalDisks = readIntLe(locator, 16)
        require(locatedDisk == 0L && totalDisks == 1L) {
            "Multi-part ZIP64 archives aren't supported."
        }
        // 56 bytes is the fixed part of the ZIP64 end record that is read next, so the whole read
        // stays inside the file.
        require(end64Offset in 0..(sourceLength - 56)) {
            "ZIP64 end record points outside the archive."
        }

        val end64 = ByteArray(56)
        reader.seek(end64Offset)
        reader.readFully(end64)
        require(readIntLe(end64, 0) == 0x06064B50L) { "ZIP64 end record is invalid." }
        val recordSize = readLongLe(end64, 4)
        // The size field excludes the 12 bytes of signature and size, so 44 is the smallest value
        // that covers the 56 bytes read.
        require(recordSize >= 44) { "ZIP64 end record is truncated." }
        // The record must end exactly where the locator starts; for example, with the locator at
        // 1000 and end64Offset 944, recordSize must be 1000 − 944 − 12 = 44.
        require(end64Offset <= eocd - 32 &&
            recordSize == (eocd - 20) - end64Offset - 12
        ) { "ZIP64 end record size is inconsistent with its locator." }
        val diskNumber = readIntLe(end64, 16)
        val directoryStartDisk = readIntLe(end64, 20)
        require(diskNumber == 0L && directoryStartDisk == 0L) {
            "Multi-part ZIP64 archives aren't supported."
        }
        val localEntries = readLongLe(end64, 24)
        val totalEntries64 = readLongLe(end64, 32)
        require(localEntries == totalEntries64) {
            "Multi-part ZIP64 archives aren't supported."
        }
        // endRecordOffset points at the ZIP64 record, so the directory must end before that record
        // rather than before the classic one.
        return CentralDirectory(
            entryCount = totalEntries64,
            byteCount = readLongLe(end64, 40),
            offset = readLongLe(end64, 48),
            endRecordOffset = end64Offset,
        )
    }

    /**
     * Decides whether a record whose comment ends before the end of the file describes a plausible
     * directory. Saturated fields are accepted unchecked and left to the ZIP64 path, and any read
     * failure counts as not valid.
     */
    private fun isValidCentralDirectory(
        reader: RandomAccessFile,
        tail: ByteArray,
        candidate: Int,
        tailOffset: Long,
        sourceLength: Long,
    ): Boolean {
        val entryCount = readShortLe(tail, candidate + 10)
        val byteCount = readIntLe(tail, candidate + 12)
        val offset32 = readIntLe(tail, candidate + 16)
        if (entryCount == 0xFFFF || byteCount == 0xFFFFFFFFL || offset32 == 0xFFFFFFFFL) {
            return true
        }
        val candidateOffset = tailOffset + candidate
        // The directory has to end before the candidate record that describes it.
        if (offset32 + byteCount > candidateOffset) return false
        // An empty archive has no directory header to check, so it is accepted on its counts
        // alone.
        if (entryCount == 0 && byteCount == 0L) return true
        // There must be room for the 4-byte header signature that is read next.
        if (offset32 > sourceLength - 4) return false
        return runCatching {
            val signature = ByteArray(4)
            reader.seek(offset32)
            reader.readFully(signature)
            readIntLe(signature, 0) == 0x02014B50L
        }.getOrDefault(false)
    }

    /**
     * Walks the extra-field blocks as id/length pairs and takes the first ZIP64 block (id 0x0001).
     * Within it the uncompressed size comes before the compressed size, and only the requested
     * values are present.
     */
    private fun readZip64Sizes(
        metadata: ByteArray,
        extraOffset: Int,
        extraLength: Int,
        needsUncompressed: Boolean,
        needsCompressed: Boolean,
    ): Zip64Sizes {
        val end = extraOffset + extraLength
        var field = extraOffset
        while (field <= end - 4) {
            val id = readShortLe(metadata, field)
            val length = readShortLe(metadata, field + 2)
            field += 4
            // A block that claims more bytes than the extra area holds fails the whole preview.
            require(field + length <= end) { "ZIP extra field is truncated." }
            if (id != 0x0001) {
                field += length
                continue
            }
            var valueOffset = field
            var uncompressed: Long? = null
            if (needsUncompressed) {
                // Eight bytes must remain in the block for each requested 64-bit value.
                require(valueOffset <= field + length - 8) {
                    "ZIP64 uncompressed size is missing."
                }
                uncompressed = readLongLe(metadata, valueOffset)
                valueOffset += 8
            }
            val compressed = if (needsCompressed) {
                require(valueOffset <= field + length - 8) {
                    "ZIP64 compressed size is missing."
                }
                readLongLe(metadata, valueOffset)
            } else null
            return Zip64Sizes(compressed, uncompressed)
        }
        // A saturated size with no ZIP64 block fails the whole preview.
        error("ZIP64 size metadata is missing.")
    }

    /**
     * Picks the name's encoding in priority order: UTF-8 when general-purpose flag bit 11 is set,
     * then a Unicode path extra field that matches the raw name, then the fallback charset.
     */
    private fun decodeEntryName(
        metadata: ByteArray,
        nameOffset: Int,
        nameLength: Int,
        flags: Int,
        extraOffset: Int,
        extraLength: Int,
    ): String {
        if (flags and 0x0800 != 0) {
            return String(metadata, nameOffset, nameLength, Charsets.UTF_8)
        }
        val unicodePath = findUnicodePathExtra(
            metadata,
            nameOffset,
            nameLength,
            extraOffset,
            extraLength,
        )
        return unicodePath
            ?: String(metadata, nameOffset, nameLength, fallbackCharset)
    }

    /**
     * The Unicode path block holds 1 version byte, a 4-byte CRC32 of the raw name, and then the
     * UTF-8 name. It is used only for version 1 when the CRC matches the raw name bytes, so a
     * stale block is ignored.
     */
    private fun findUnicodePathExtra(
        metadata: ByteArray,
        nameOffset: Int,
        nameLength: Int,
        extraOffset: Int,
        extraLength: Int,
    ): String? {
        val end = extraOffset + extraLength
        var field = extraOffset
        while (field <= end - 4) {
            val id = readShortLe(metadata, field)
            val length = readShortLe(metadata, field + 2)
            val contentOffset = field + 4
            val nextField = contentOffset + length
            require(nextField <= end) { "ZIP extra field is truncated." }
            if (id == 0x7075 && length >= 5) {
                val version = metadata[contentOffset].toInt() and 0xFF
                // field + 5 is contentOffset + 1, just past the version byte.
                val expectedCrc = readIntLe(metadata, field + 5)
                val rawNameCrc = CRC32().apply {
                    update(metadata, nameOffset, nameLength)
                }.value
                if (version == 1 && expectedCrc == rawNameCrc) {
                    // The path length is the block length minus its 5 header bytes.
                    val pathLength = length - 5
                    require(pathLength in 1..4096) {
                        "Preview blocked: Unicode ZIP entry name exceeds 4096 bytes."
                    }
                    return String(metadata, field + 9, pathLength, Charsets.UTF_8)
                }
            }
            field = nextField
        }
        // Fields must tile the extra area exactly; 1 to 3 leftover bytes fail the preview.
        require(field == end) { "ZIP extra field has trailing malformed bytes." }
        return null
    }

    /**
     * Accepts either the exact end of the buffer or a single digital-signature record, which is a
     * 6-byte header plus its stated data size, filling the rest of the buffer.
     */
    private fun checkCentralDirectoryTail(metadata: ByteArray, cursor: Int) {
        if (cursor == metadata.size) return
        require(cursor in 0..(metadata.size - 6)) {
            "ZIP central directory contains unaccounted metadata."
        }
        require(readIntLe(metadata, cursor) == 0x05054B50L) {
            "ZIP central directory contains more headers than its advertised entry count."
        }
        require(cursor + 6 + readShortLe(metadata, cursor + 4) == metadata.size) {
            "ZIP central-directory signature record is malformed."
        }
    }

    /**
     * Keeps the name's length and position of every character, replacing only the characters
     * isUnsafeChar rejects.
     */
    private fun sanitizeEntryName(path: String): String = buildString(path.length) {
        for (character in path) {
            append(if (isUnsafeChar(character)) '\uFFFD' else character)
        }
    }

    /** Adds two sizes, saturating at [Long.MAX_VALUE] on overflow or a negative size. */
    private fun saturatingAdd(left: Long, right: Long): Long =
        if (right >= 0 && left <= Long.MAX_VALUE - right) left + right
        else Long.MAX_VALUE

    /**
     * Unlisted method ids become "Method" plus the number, so 20 gives "Method 20".
     */
    private fun Int.zipMethodName(): String = when (this) {
        0 -> "Stored"
        8 -> "Deflate"
        9 -> "Deflate64"
        12 -> ""
        14 -> ""
        93 -> "Zstandard"
        95 -> ""
        99 -> "AES"
        else -> "Method $this"
    }

    companion object {
        /**
         * The defaults are 5000 entries and 8 MiB of directory, well inside the ranges the init
         * block allows.
         */
        private const val DEFAULT_MAX_ENTRIES = 5_000
        private const val DEFAULT_MAX_CENTRAL_DIRECTORY_BYTES = 8L * 1024L * 1024L

        /**
         * Charset for names that have neither the UTF-8 flag nor a matching Unicode path block; it
         * is resolved once, with ISO-8859-1 used if the lookup throws.
         */
        private val fallbackCharset: Charset = runCatching {
            Charset.forName("")
        }.getOrDefault(Charsets.ISO_8859_1)

        /** Strips the archive extension from a filename. */
        internal fun stripArchiveExtension(name: String): String {
            // Matching ignores case, but the suffix is dropped from the original name, so
            // "Photos.ZIP" keeps "Photos".
            val lower = name.lowercase()
            // Entries in archiveExtensions are tried first, and the first one that matches sets
            // how many characters are dropped.
            val archiveExt = archiveExtensions.firstOrNull { lower.endsWith(it) }
            return when {
                archiveExt != null -> name.dropLast(archiveExt.length)
                lower.endsWith("") -> name.dropLast(7)
                lower.endsWith("") -> name.dropLast(4)
                lower.endsWith(".zip") || lower.endsWith("") || lower.endsWith("") -> name.dropLast(4)
                lower.endsWith("") || lower.endsWith("") -> name.dropLast(4)
                lower.endsWith("") || lower.endsWith("") -> name.dropLast(3)
                else -> ""
            }
        }

        private val emptyPath = Regex("")

        /**
         * Returns true if the entry name could lead to path traversal, absolute paths,
         * or weird characters that we refuse to extract.
         */
        fun isUnsafeEntryName(entryName: String): Boolean {
            if (entryName.isBlank()) return true
            if (entryName.any { it == '\u0000' || isUnsafeChar(it) }) return true

            // Backslashes are turned into slashes first, so "..\\x" is caught by the same segment
            // test as "../x".
            val normalized = entryName.replace('\\', '/')
            if (normalized.startsWith('/') || normalized.take(3).matches(emptyPath)) {
                return true
            }
            val parts = normalized.split('/')
            // For example, "a/../b" and "./a" are both unsafe, while "a..b" is not.
            if (parts.any { it == ".." || it == "." }) {
                return true
            }
            // A name made only of slashes, such as "///", splits into empty segments and is
            // unsafe; "a/" still has a non-empty segment and passes.
            return parts.all { it.isEmpty() }
        }
    }
}
