/*
 * Encrypts a file into a segmented AES-GCM container and reads it back by random access,
 * decrypting only the segment that holds the requested bytes. The header holds the magic bytes,
 * the big-endian segment size and a random per-file nonce prefix. Each segment after it is sealed
 * with a nonce made from that prefix and its index, and with authenticated data made from the
 * index and a last-segment flag. encryptFile writes this layout, while plaintextLength and
 * VaultReader derive sizes and offsets from the same constants, so the writer and reader must
 * change together.
 */
package com.elmedor.fylofilemanager.data.vault

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object SegmentedVaultCipher {

    private val MAGIC = byteArrayOf(0x46, 0x59, 0x4C, 0x4F, 0x56, 0x4C, 0x54, 0x32)
    private const val NONCE_SIZE = 8
    /**
     * The header is the magic, a 4-byte segment size and the nonce prefix, and every segment
     * offset is counted from its end.
     */
    private val HEADER_SIZE = MAGIC.size + 4 + NONCE_SIZE
    private const val CHUNK_SIZE = 65536
    /**
     * This is the largest declared segment size the reader accepts: 1 shl 24 is 16 MiB.
     */
    private const val MAX_SEGMENT_BYTES = 1 shl 24
    private const val GCM_TAG_BITS = 128
    private const val AES_GCM = "AES/GCM/NoPadding"

    /**
     * Only the magic bytes are checked. An I/O error or a file shorter than the header yields
     * false instead of throwing.
     */
    fun isVault(file: File): Boolean = runCatching {
        if (file.length() < HEADER_SIZE) return@runCatching false
        file.inputStream().use {
            val buffer = ByteArray(MAGIC.size)
            it.read(buffer) == MAGIC.size && buffer.contentEquals(MAGIC)
        }
    }.getOrDefault(false)

    fun encryptFile(
        source: File,
        target: File,
        key: SecretKey,
        segmentBytes: Int = CHUNK_SIZE,
        onProgress: (Long) -> Unit = {}
    ) {
        val noncePrefix = ByteArray(NONCE_SIZE).also { SecureRandom().nextBytes(it) }
        // A single read buffer is reused, so each chunk is copied out of it because the held
        // segment must survive the next read.
        val buffer = ByteArray(segmentBytes)

        source.inputStream().buffered().use { input ->
            target.outputStream().buffered().use { output ->
                output.write(MAGIC)
                // The segment size is stored in the header so the reader can locate segments
                // without being told it.
                output.write(intBytes(segmentBytes))
                output.write(noncePrefix)

                var index = 0L
                var done = 0L
                // Each segment is written one read late so the final one can be flagged as last.
                var held: ByteArray? = null

                while (true) {
                    // readFully fills the buffer unless the stream ends, so every segment except
                    // the last holds exactly segmentBytes, which the reader's offset arithmetic
                    // relies on.
                    val read = readFully(input, buffer)
                    val chunk = if (read <= 0) null else buffer.copyOf(read)

                    val staged = held
                    if (staged != null) {
                        // The held segment is final exactly when the read after it found nothing.
                        // For example, a 100000-byte source with 65536-byte segments writes
                        // segment 0 with last=false when the 34464-byte chunk arrives. It then
                        // writes segment 1 with last=true when the next read returns 0.
                        output.write(encryptSegment(staged, key, noncePrefix, index, last = chunk == null))
                        index++
                        done += staged.size
                        // Progress reports cumulative plaintext bytes, once per segment after that
                        // segment is written.
                        onProgress(done)
                    }
                    if (chunk == null) {
                        // An empty source still gets one authenticated final segment.
                        if (staged == null) {
                            output.write(encryptSegment(ByteArray(0), key, noncePrefix, index, last = true))
                        }
                        break
                    }
                    held = chunk
                }
            }
        }
    }

    fun openReader(file: File, key: SecretKey): VaultReader = VaultReader(file, key)

    /**
     * Each full segment occupies segmentBytes plus a 16-byte tag, and a trailing remainder no
     * longer than the tag counts as no plaintext. For example, with 65536-byte segments a
     * 100000-byte source gives a body of 65552 + 34480 bytes, so the result is 1 * 65536 + (34480
     * - 16) = 100000.
     */
    fun plaintextLength(encryptedLength: Long, segmentBytes: Int): Long {
        val tag = GCM_TAG_BITS / 8
        val remaining = encryptedLength - HEADER_SIZE
        if (remaining <= 0) return 0L
        val full = segmentBytes + tag
        val whole = remaining / full
        val partial = remaining % full
        return whole * segmentBytes + if (partial > tag) partial - tag else 0L
    }

    private fun encryptSegment(
        chunk: ByteArray,
        key: SecretKey,
        prefix: ByteArray,
        index: Long,
        last: Boolean
    ): ByteArray {
        // A fresh cipher is created per segment because each encryption uses a different nonce.
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, buildNonce(prefix, index)))
        // The index and last flag are bound into the tag, so a reordered, dropped or truncated
        // segment fails authentication in the reader.
        cipher.updateAAD(associatedData(index, last))
        return cipher.doFinal(chunk)
    }

    // Big-endian segment index followed by a last-segment flag byte.
    private fun associatedData(index: Long, last: Boolean): ByteArray = ByteArray(9).also { data ->
        var value = index
        for (i in 7 downTo 0) {
            data[i] = (value and 0xFF).toByte()
            value = value ushr 8
        }
        data[8] = if (last) 1 else 0
    }

    // Random file prefix followed by the 32-bit big-endian segment index.
    private fun buildNonce(prefix: ByteArray, index: Long): ByteArray {
        // The index fills only 4 nonce bytes, which limits a file to 2^32 segments. The random
        // prefix varies nonces between files under the same key.
        check(index in 0 until (1L shl 32)) { "Vault file has too many segments." }
        val nonce = ByteArray(NONCE_SIZE + 4)
        prefix.copyInto(nonce, endIndex = NONCE_SIZE)
        var value = index
        for (i in NONCE_SIZE + 3 downTo NONCE_SIZE) {
            nonce[i] = (value and 0xFF).toByte()
            value = value ushr 8
        }
        return nonce
    }

    private fun intBytes(value: Int): ByteArray = byteArrayOf(
        (value ushr 24).toByte(),
        (value ushr 16).toByte(),
        (value ushr 8).toByte(),
        value.toByte()
    )

    /**
     * This loops because a single read may return fewer bytes than requested. It returns less than
     * into.size only at end of stream, and 0 if the stream was already exhausted.
     */
    private fun readFully(input: InputStream, into: ByteArray): Int {
        var total = 0
        while (total < into.size) {
            val read = input.read(into, total, into.size - total)
            if (read < 0) break
            total += read
        }
        return total
    }

    class VaultReader(
        path: File,
        private val key: SecretKey
    ) : Closeable {
        /**
         * The reader owns this handle until close, and init closes it itself if header parsing
         * fails.
         */
        private val file = RandomAccessFile(path, "r")
        private val nonceBase: ByteArray
        private val segmentSize: Int
        val plaintextSize: Long
        private val lastIndex: Long

        /**
         * This is a single-entry cache of the last decrypted segment, so sequential small reads
         * decrypt each segment only once.
         */
        private var cachedIndex = -1L
        private var cachedSegment: ByteArray? = null

        init {
            try {
                val magic = ByteArray(MAGIC.size)
                file.readFully(magic)
                check(magic.contentEquals(MAGIC)) { "Not a segmented vault file." }
                segmentSize = file.readInt()
                check(segmentSize in 1..MAX_SEGMENT_BYTES) { "Vault file declares an impossible segment size." }
                nonceBase = ByteArray(NONCE_SIZE).also { file.readFully(it) }

                plaintextSize = plaintextLength(file.length(), segmentSize)
                val bodyLength = (file.length() - HEADER_SIZE).coerceAtLeast(0L)
                val full = segmentSize + GCM_TAG_BITS / 8
                // This is the index of the segment that must carry the last flag. For example, a
                // 100032-byte body with 65552-byte slots gives 100031 / 65552 = 1.
                lastIndex = if (bodyLength <= 0) 0L else (bodyLength - 1) / full
            } catch (e: Throwable) {
                runCatching { file.close() }
                throw e
            }
        }

        /**
         * Copies plaintext starting at position across as many segments as needed. It returns the
         * number of bytes copied, or -1 at or past the end, as an input stream does.
         */
        fun read(position: Long, into: ByteArray, offset: Int, count: Int): Int {
            if (position >= plaintextSize) return -1
            if (count <= 0) return 0

            var written = 0
            var cursor = position
            while (written < count && cursor < plaintextSize) {
                val index = cursor / segmentSize
                val segment = loadSegment(index)
                // This is the offset inside the segment, and the loop stops if the segment is
                // shorter than that offset.
                val within = (cursor - index * segmentSize).toInt()
                if (within >= segment.size) break

                val take = minOf(segment.size - within, count - written)
                segment.copyInto(into, offset + written, within, within + take)
                written += take
                cursor += take
            }
            return if (written == 0) -1 else written
        }

        private fun loadSegment(index: Long): ByteArray {
            val cached = cachedSegment
            if (cached != null && cachedIndex == index) return cached

            val full = segmentSize + GCM_TAG_BITS / 8
            val start = HEADER_SIZE + index * full
            val available = file.length() - start
            // An index beyond the stored segments fails here instead of seeking past the end of
            // the file.
            check(available > 0) { "Vault file is shorter than its own index." }

            // The final segment may be shorter than a full slot, so only the bytes that remain are
            // read.
            val length = minOf(full.toLong(), available).toInt()
            val sealed = ByteArray(length).also {
                file.seek(start)
                file.readFully(it)
            }

            val cipher = Cipher.getInstance(AES_GCM)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, buildNonce(nonceBase, index)))
            cipher.updateAAD(associatedData(index, last = index == lastIndex))

            // doFinal verifies the tag and throws on a wrong key or altered data before the cache
            // is touched, so a failed segment is never cached.
            val plain = cipher.doFinal(sealed)
            cachedIndex = index
            cachedSegment = plain
            return plain
        }

        /**
         * Drops the cached plaintext, and any error while closing the file is ignored.
         */
        override fun close() {
            cachedSegment = null
            runCatching { file.close() }
        }
    }
}
