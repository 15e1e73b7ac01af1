/*
 * Parses a whole compound-file image held in memory and lets callers pull out named streams by
 * following sector chains. parse checks the header, builds the allocation table from the header
 * list and any extension sectors, reads the mini allocation table, then walks the directory chain.
 * It maps lowercased stream names to entries and loads the root entry's mini stream.
 * readEntryStream then picks the mini stream or the main buffer by the entry's size and hands the
 * chain to readChain. Each parsing step returns null on input it cannot use, and readFile also
 * turns any thrown error into null.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

/**
 * Minimal OLE2 / Compound File Binary (CFB) reader.
 */
class CompoundFileReader private constructor(
    val data: ByteArray,
    val sectorSize: Int,
    val miniSectorSize: Int,
    val miniCutoff: Int,
    val fat: IntArray,
    val miniFat: IntArray,
    val miniStream: ByteArray,
    val directory: Map<String, DirectoryEntry>,
) {

    /**
     * Reads the raw bytes of a named stream (case-insensitive), or null.
     */
    fun readEntryStream(name: String): ByteArray? {
        // Keys were lowercased with Locale.ROOT in parse, so lowercasing the same way here makes
        // the lookup case-insensitive.
        val entry = directory[name.lowercase(Locale.ROOT)] ?: return null
        if (entry.type != TYPE_STREAM) return null
        val size = entry.size
        // Zero-size and oversized entries give null, which also keeps size.toInt() within Int
        // range.
        if (size <= 0L || size > MAX_COMPONENT_SIZE) return null
        val sizeToInt = size.toInt()

        // Streams below the cutoff live in the mini stream, in 64-byte mini sectors; with the
        // default cutoff 4096, a 4095-byte stream is read there and a 4096-byte one from the main
        // buffer.
        return if (size < miniCutoff) {
            readChain(
                source = miniStream,
                table = miniFat,
                start = entry.startSector,
                unit = miniSectorSize,
                length = sizeToInt,
            )
        } else {
            // Main-buffer sectors are shifted by one because the header fills the first
            // sector-sized block, so sector n starts at (n + 1) * sectorSize.
            readChain(
                source = data,
                table = fat,
                start = entry.startSector,
                unit = sectorSize,
                length = sizeToInt,
                sectorOffset = true,
            )
        }
    }

    /**
     * Follows a sector chain through [table], copying up to [length] bytes of [source].
     * With [sectorOffset] the header sector is skipped.
     */
    fun readChain(
        source: ByteArray,
        table: IntArray,
        start: Int,
        unit: Int,
        length: Int,
        sectorOffset: Boolean = false,
    ): ByteArray? {
        // A non-positive unit would make every position zero or negative, so it is rejected up
        // front.
        if (unit <= 0) return null
        var sector = start

        val out: ByteArray
        run {
            out = ByteArray(length)
        }
        var offset = 0

        var hops = 0

        // Caps the walk just past the table size, so a chain that loops back on itself still ends.
        val maxHops = table.size + 1
        while (offset < length && sector >= 0 && hops <= maxHops) {
            var pos: Long
            run {
                pos = sector.toLong()
            }

            // Computed as Long so a large sector number cannot wrap before the bounds check;
            // sector 3 with unit 512 and the offset gives (3 + 1) * 512 = 2048.
            if (sectorOffset) pos += 1L
            pos *= unit

            if (pos < 0L || pos >= source.size) break

            // Smallest of one unit, what the source still holds from pos, and what the output
            // still needs; length 100 with unit 64 copies 64, then 36.
            val avail =
                minOf(
                    minOf(unit.toLong(), source.size - pos).toInt(),
                    length - offset,
                )

            if (avail <= 0) break

            System.arraycopy(source, pos.toInt(), out, offset, avail)

            offset += avail

            // Negative table values such as -2 end the loop, and a sector number beyond the table
            // is treated as end of chain.
            sector = if (sector < table.size) table[sector] else ENDOFCHAIN

            hops++
        }
        // A chain that ends early returns only the bytes actually read; nothing read gives null.
        if (offset == 0) return null

        return if (offset == length) out else out.copyOf(offset)
    }

    class DirectoryEntry(val name: String, val type: Int, val startSector: Int, val size: Long)

    companion object {
        private val SIGNATURE =
            byteArrayOf(
                0xD0.toByte(),
                0xCF.toByte(),
                0x11,
                0xE0.toByte(),
                0xA1.toByte(),
                0xB1.toByte(),
                0x1A,
                0xE1.toByte(),
            )

        const val SIGNATURE_LENGTH = 8

        private const val TYPE_STORAGE = 1
        private const val TYPE_STREAM = 2
        private const val TYPE_ROOT = 5
        /**
         * readInt32 also returns this for an out-of-range offset, so reading past a buffer's end
         * ends any chain it feeds.
         */
        private const val ENDOFCHAIN = -2
        private const val MAX_FILE_SIZE = 50331648L
        private const val MAX_COMPONENT_SIZE = 50331648L
        private const val MAX_STREAM_BYTES = 8388608

        fun readFile(file: File): CompoundFileReader? =
            try {
                if (!file.isFile) null
                else {
                    val length = file.length()

                    // Files smaller than one 512-byte header or larger than MAX_FILE_SIZE are
                    // refused before their bytes are read.
                    if (length < 512L || length > MAX_FILE_SIZE) null
                    else {
                        parse(file.readBytes())
                    }
                }
            } catch (e: Throwable) {
                // Any error, including I/O failure or running out of memory, becomes null.
                null
            }

        fun parse(buf: ByteArray): CompoundFileReader? {
            if (buf.size < 512) return null

            repeat(SIGNATURE.size) { if (buf[it] != SIGNATURE[it]) return null }

            // Sizes are 2 to the power of the stored 16-bit value; 9 gives 512 and 12 gives 4096,
            // and only those two pass the check below.
            val sectorSize = 1 shl readUInt16(buf, 0x1E)

            val miniSectorSize = 1 shl readUInt16(buf, 0x20)

            if (sectorSize != 512 && sectorSize != 4096) return null

            if (miniSectorSize != 64) return null

            val fatCount = readInt32(buf, 0x2C)

            val dirStart = readInt32(buf, 0x30)

            // A non-positive cutoff falls back to 4096, so readEntryStream always has a positive
            // threshold.
            val cutoff = readInt32(buf, 0x38).let { if (it <= 0) 4096 else it }

            val miniFatStart = readInt32(buf, 0x3C)

            val fat =
                readFatSectors(
                    buf,
                    sectorSize,
                    fatCount,
                    readInt32(buf, 0x44),
                    readInt32(buf, 0x48),
                ) ?: return null

            // A missing mini table is not fatal; it comes back empty, and a mini read then stops
            // after its first mini sector.
            val miniFat = readMiniFatSectors(buf, fat, sectorSize, miniFatStart)

            val dir = readSectorChain(buf, fat, sectorSize, dirStart, MAX_STREAM_BYTES) ?: return null

            val map = HashMap<String, DirectoryEntry>()

            var rootStart = ENDOFCHAIN
            var rootSize = 0L

            var offset = 0

            // Entries are 128 bytes each; a trailing partial entry is ignored.
            while (offset + 128 <= dir.size) {
                val entry = readDirectoryEntry(dir, offset)

                if (entry != null) {
                    if (entry.type == TYPE_ROOT) {
                        rootStart = entry.startSector
                        rootSize = entry.size
                    } else if (entry.type == TYPE_STREAM) {
                        // putIfAbsent keeps the first stream seen for a lowercased name, so a
                        // later duplicate cannot replace it; storage entries are skipped.
                        map.putIfAbsent(entry.name.lowercase(Locale.ROOT), entry)
                    }
                }

                offset += 128
            }

            if (map.isEmpty()) return null

            // An empty or oversized root size, or an unreadable chain, leaves an empty mini
            // stream, so small streams later read as null.
            val mini =
                if (rootSize in 1L..MAX_COMPONENT_SIZE) {
                    readSectorChain(buf, fat, sectorSize, rootStart, rootSize.toInt()) ?: ByteArray(0)
                } else ByteArray(0)

            return CompoundFileReader(buf, sectorSize, miniSectorSize, cutoff, fat, miniFat, mini, map)
        }

        private fun readDirectoryEntry(buf: ByteArray, offset: Int): DirectoryEntry? {
            val nameSize = readUInt16(buf, offset + 0x40)

            val type = buf[offset + 0x42].toInt() and 0xFF

            if (type != TYPE_ROOT && type != TYPE_STREAM && type != TYPE_STORAGE) return null

            // The stored length counts UTF-16 bytes including the terminating zero; 18 bytes gives
            // 8 characters, clamped to 0..32.
            var nameLength = (nameSize / 2) - 1

            nameLength = when {
                nameLength < 0 -> 0
                nameLength > 32 -> 32
                else -> nameLength
            }
            if (nameLength == 0 && type != TYPE_ROOT) return null

            val sb = StringBuilder(nameLength)

            for (i in 0 until nameLength) {
                val c = readUInt16(buf, offset + i * 2)

                if (c == 0) break

                sb.append(c.toChar())
            }

            val start = readInt32(buf, offset + 0x74)

            // Masked so the 32-bit size is read as unsigned and stays positive above
            // Int.MAX_VALUE.
            val size = readInt32(buf, offset + 0x78).toLong() and 0xFFFFFFFFL

            return DirectoryEntry(sb.toString(), type, start, size)
        }

        /**
         * Collects the FAT sector numbers from the header and the DIFAT chain, then reads the FAT itself.
         */
        private fun readFatSectors(
            buf: ByteArray,
            sectorSize: Int,
            fatCount: Int,
            difatStart: Int,
            difatCount: Int,
        ): IntArray? {
            if (fatCount <= 0 || fatCount > 65536) return null

            val sectors = ArrayList<Int>(fatCount)

            // The header lists at most 109 allocation sectors from 0x4C; negative entries are
            // skipped.
            for (i in 0 until minOf(fatCount, 109)) {
                val s = readInt32(buf, 0x4C + i * 4)

                if (s >= 0) sectors.add(s)
            }

            val perSector = sectorSize / 4

            var next = difatStart

            var chunks = 0

            var off: Int
            var lim: Int

            // Extension sectors are followed until the chain ends, enough sectors are known, or
            // the hop count passes the declared extension count.
            while (next >= 0 && sectors.size < fatCount && chunks <= difatCount + 1) {
                val base = (next + 1L) * sectorSize

                if (base < 0L || base + sectorSize > buf.size) break

                off = base.toInt()

                // All but the last 4-byte slot hold sector numbers; 512-byte sectors give 127 per
                // extension sector.
                lim = perSector - 1

                for (i in 0 until lim) {
                    if (sectors.size >= fatCount) break

                    val s = readInt32(buf, off + i * 4)

                    if (s >= 0) sectors.add(s)
                }

                // The last entry of a DIFAT sector points to the next DIFAT sector.
                val nextRef = readInt32(buf, off + lim * 4)

                next = nextRef

                chunks++
            }
            if (sectors.isEmpty()) return null

            val fat = IntArray(sectors.size * perSector)
            var index = 0

            for (sector in sectors) {
                val base = (sector.toLong() + 1L) * sectorSize

                // A sector past the buffer's end truncates the table to the entries already read,
                // or fails if none were.
                if (base < 0L || base + sectorSize > buf.size) {
                    if (index == 0) return null
                    return fat.copyOf(index)
                }
                val c = base.toInt()

                var j = 0
                while (j < perSector) {
                    fat[index++] = readInt32(buf, c + j * 4)
                    j++
                }
            }
            return fat.copyOf(index)
        }

        private fun readMiniFatSectors(
            buf: ByteArray,
            fat: IntArray,
            sectorSize: Int,
            start: Int,
        ): IntArray {
            // A missing or unreadable chain gives an empty table rather than failing the parse.
            val data = readSectorChain(buf, fat, sectorSize, start, MAX_STREAM_BYTES) ?: return IntArray(0)

            val count = data.size / 4

            val result = IntArray(count)

            for (i in 0 until count) {
                result[i] = readInt32(data, i * 4)
            }

            return result
        }

        private fun readSectorChain(
            buf: ByteArray,
            fat: IntArray,
            sectorSize: Int,
            start: Int,
            limit: Int,
        ): ByteArray? {
            if (start < 0 || limit <= 0) return null
            val modified: Int
            run {
                // The initial capacity is capped at 65536, so a large limit is not preallocated in
                // full.
                modified = minOf(limit, 65536)
            }
            val out = ByteArrayOutputStream(modified)

            var sector = start
            var hops = 0

            while (sector >= 0 && out.size() < limit && hops <= fat.size + 1) {
                val base = (sector + 1L) * sectorSize

                if (base < 0L || base + sectorSize > buf.size) break

                // The last sector is cut to what limit still allows; limit 700 with 512-byte
                // sectors writes 512, then 188.
                val remaining = minOf(sectorSize, limit - out.size())
                val off = base.toInt()

                out.write(buf, off, remaining)

                sector = if (sector < fat.size) fat[sector] else ENDOFCHAIN

                hops++
            }
            // Returns null instead of an empty array when no sector could be read.
            return out.toByteArray().takeIf { it.isNotEmpty() }
        }

        /** Little-endian unsigned 16-bit value, or 0 when out of range. */
        private fun readUInt16(buf: ByteArray, offset: Int): Int =
            if (offset < 0 || offset + 1 >= buf.size) 0 else buf[offset].toInt() and 0xFF or
                    (buf[offset + 1].toInt() and 0xFF shl 8)

        /** Little-endian 32-bit value, or -2 when out of range. */
        private fun readInt32(buf: ByteArray, offset: Int): Int =
            if (offset < 0 || offset + 3 >= buf.size) {
                ENDOFCHAIN
            } else {
                (buf[offset].toInt() and 0xFF) or
                        (buf[offset + 1].toInt() and 0xFF shl 8) or
                        (buf[offset + 2].toInt() and 0xFF shl 16) or
                        (buf[offset + 3].toInt() and 0xFF shl 24)
            }
    }
}
