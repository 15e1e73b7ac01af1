/*
 * Encrypts a stream into a password-protected chunked container and reverses it, using a
 * PBKDF2-SHA256 key and AES-GCM over 64 KiB chunks. encrypt writes the header from writeHeader, an
 * optional sealed original name, then chunks each sealed under a nonce from nonceForCounter and an
 * AAD from chunkAad. decrypt parses the same fields, rebuilds identical header bytes with
 * writeHeader, derives the key and replays the counters in the same order. The name takes counter
 * 0, data chunks count up from 1, and the last chunk carries the final flag, so reordered or
 * dropped chunks fail authentication and a stream cut before the final chunk ends in EOF. Both
 * paths run on Dispatchers.IO, report cumulative progress after each chunk and wipe the derived
 * key in finally.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// Layout:
//   8  ascii  magic "FYLOENC1"
//   1  byte   format version
//   1  byte   key length code (see [KeySize])
//   4  int    PBKDF2 iteration count
//   1  byte   salt length
//   n  bytes  salt
//   12 bytes  nonce prefix (file id)
//   1  byte   flags (bit 0: original name present)
//   2  short  encrypted name length (0 when no name is stored)
//   n  bytes  encrypted name, if any (its own chunk, counter 0)
//
// then, repeated until the last chunk:
//   4  int      ciphertext length
//   1  boolean  is-final flag
//   n  bytes    ciphertext + 16-byte GCM tag
//
// The header above, from the magic through the flags byte, is bound into the
// AAD of every block.
object FyloEncryptor {

    /**
     * GCM tag size in bytes; createCipher passes it as 128 bits, and each sealed block is its
     * plaintext plus these 16 bytes.
     */
    private const val TAG_LENGTH = 16
    /**
     * Upper bound decrypt accepts for the stored encrypted-name length, checked before the name
     * buffer is allocated.
     */
    private const val NAME_CAPACITY = 544

    // ---------------------------------------------------------------- encrypt

    suspend fun encrypt(
        input: InputStream,
        output: OutputStream,
        totalBytes: Long,
        password: CharArray,
        originalName: String,
        options: EncryptOptions,
        onProgress: (CryptoProgress) -> Unit,
    ): CryptoResult = withContext(Dispatchers.IO) {
        // Zero-length input is refused unless the options allow it; when allowed, the loop below
        // still writes one final chunk holding only a 16-byte tag.
        if (totalBytes == 0L && !options.allowEmptyFiles) {
            return@withContext CryptoResult.Failure(
                "This file is empty. Turn on \"Allow empty files\" to encrypt it anyway.",
            )
        }
        if (password.isEmpty()) {
            return@withContext CryptoResult.Failure("A password is required.")
        }

        val random = SecureRandom()
        // A fresh salt and nonce prefix per file mean the same password yields a different key and
        // nonce series on every run.
        val salt = ByteArray(16).also(random::nextBytes)
        val fileNonce = ByteArray(12).also(random::nextBytes)

        // Derivation happens before the try below, so a failure here returns with no key yet to
        // wipe.
        val key = try {
            deriveKey(password, salt, options.keySize, options.kdf.iterations)
        } catch (e: Exception) {
            return@withContext CryptoResult.Failure(e.message ?: "The key could not be derived.")
        }

        try {
            val nameBytes = if (options.includeName) {
                originalName.toByteArray(Charsets.UTF_8).let {
                    // Names longer than 512 UTF-8 bytes are cut to their first 512 bytes before
                    // sealing.
                    if (it.size <= 512) it else it.copyOf(512)
                }
            } else ByteArray(0)

            // The name flag follows nameBytes, so an empty originalName stores no name even when
            // includeName is on.
            val header = buildHeader(options, salt, fileNonce, nameBytes.isNotEmpty())
            val out = DataOutputStream(output)
            out.write(header)

            if (nameBytes.isNotEmpty()) {
                // The name is sealed under counter 0 with a non-final AAD; data chunks start at
                // counter 1, so the name and the data never share a nonce.
                val nameCipher = createCipher(Cipher.ENCRYPT_MODE, key, fileNonce, 0L)
                nameCipher.updateAAD(chunkAad(header, 0L, isFinal = false))
                val encName = nameCipher.doFinal(nameBytes)
                // At most 512 + 16 = 528 bytes, which fits the unsigned short that decrypt reads
                // back.
                out.writeShort(encName.size)
                out.write(encName)
            } else {
                out.writeShort(0)
            }

            val buffer = ByteArray(65536)
            var counter = 1L
            var processed = 0L
            var isFinal = false

            while (!isFinal) {
                coroutineContext.ensureActive()

                val read = readFully(input, buffer)
                // A short read marks the last chunk. Example: 100,000 bytes give a non-final
                // 65,536-byte chunk, then a final 34,464-byte one; exactly 65,536 bytes give a
                // full non-final chunk followed by an empty final one.
                isFinal = read < buffer.size
                // Copying trims the plaintext to the bytes actually read, so stale bytes left in
                // the buffer tail are never sealed.
                val plain = if (read > 0) buffer.copyOf(read) else ByteArray(0)

                // Each chunk needs its own cipher because its nonce depends on the counter.
                val cipher = createCipher(Cipher.ENCRYPT_MODE, key, fileNonce, counter)
                cipher.updateAAD(chunkAad(header, counter, isFinal))
                val encrypted = cipher.doFinal(plain)

                out.writeInt(encrypted.size)
                // The final flag is stored in the clear but also bound into the AAD, so flipping
                // it makes decrypt fail the tag.
                out.writeBoolean(isFinal)
                out.write(encrypted)

                // Wipes this chunk's plaintext copy once it is sealed; the shared buffer is wiped
                // after the loop.
                plain.fill(0)
                processed += read.coerceAtLeast(0)
                onProgress(CryptoProgress(processed, totalBytes))
                counter++
            }

            buffer.fill(0)
            out.flush()
            CryptoResult.Success(
                bytesProcessed = processed,
                recoveredName = if (options.includeName) originalName else null,
            )
        } catch (e: Exception) {
            CryptoResult.Failure(e.message ?: "Encryption failed.")
        } finally {
            // The derived key is wiped whether encryption succeeded or failed.
            key.fill(0)
        }
    }

    // ---------------------------------------------------------------- decrypt

    suspend fun decrypt(
        input: InputStream,
        output: OutputStream,
        totalBytes: Long,
        password: CharArray,
        onProgress: (CryptoProgress) -> Unit,
    ): CryptoResult = withContext(Dispatchers.IO) {
        if (password.isEmpty()) {
            return@withContext CryptoResult.Failure("A password is required.")
        }
        // Declared outside the try so finally can wipe it; it stays null when a header check fails
        // before derivation.
        var key: ByteArray? = null
        try {
            val stream = DataInputStream(input)
            val magic = ByteArray(8).also { stream.readFully(it) }
            if (String(magic, Charsets.US_ASCII) != "FYLOENC1") {
                return@withContext CryptoResult.Failure("This is not a Fylo encrypted file.")
            }
            val version = stream.readUnsignedByte()
            if (version != 1) {
                return@withContext CryptoResult.Failure(
                    "This file uses format version $version, which this build cannot read.",
                )
            }
            val keyCode = stream.readUnsignedByte()
            // The key size is looked up by its header code among KeySize.all(); an unknown code is
            // rejected.
            val keySize = KeySize.all().firstOrNull { it.headerCode == keyCode }
                ?: return@withContext CryptoResult.Failure("Unsupported key length in header.")
            val iterations = stream.readInt()
            // Bounds the count before it drives PBKDF2, so a header cannot demand more than ten
            // million rounds.
            if (iterations !in 1..10_000_000) {
                return@withContext CryptoResult.Failure("Header declares an implausible iteration count.")
            }
            val saltLength = stream.readUnsignedByte()
            // The salt length is range-checked before allocating; encrypt always writes 16.
            if (saltLength !in 8..64) {
                return@withContext CryptoResult.Failure("Header declares an implausible salt length.")
            }
            val salt = ByteArray(saltLength).also { stream.readFully(it) }
            val fileNonce = ByteArray(12).also { stream.readFully(it) }
            val flags = stream.readUnsignedByte()
            val hasName = flags and 1 != 0

            // Rebuilt with the same writeHeader that encrypt used, so the AAD equals the stored
            // header only if every parsed field round-trips; a flags byte with bits other than bit
            // 0 rebuilds differently and fails authentication.
            val header = writeHeader(keySize, iterations, salt, fileNonce, hasName)
            // The key is derived only after the header has passed every check above.
            key = deriveKey(password, salt, keySize, iterations)

            val nameLength = stream.readUnsignedShort()
            var recoveredName: String? = null
            if (nameLength > 0) {
                if (nameLength > NAME_CAPACITY) {
                    return@withContext CryptoResult.Failure("Header declares an implausible name length.")
                }
                val encName = ByteArray(nameLength).also { stream.readFully(it) }
                val nameCipher = createCipher(Cipher.DECRYPT_MODE, key, fileNonce, 0L)
                nameCipher.updateAAD(chunkAad(header, 0L, isFinal = false))
                // A wrong password already surfaces here as AEADBadTagException, before any data
                // chunk is read.
                recoveredName = String(nameCipher.doFinal(encName), Charsets.UTF_8)
            }

            var counter = 1L
            var processed = 0L
            var isFinal = false

            while (!isFinal) {
                coroutineContext.ensureActive()

                // If the stream ends before a chunk flagged final, readInt or readFully throws
                // EOFException, which becomes the truncated-file failure.
                val chunkLength = stream.readInt()
                // Bounds the declared length before it sizes an allocation.
                if (chunkLength < 0 || chunkLength >= 65601) {
                    return@withContext CryptoResult.Failure(
                        "Encrypted chunk length is out of range; the file is damaged.",
                    )
                }
                isFinal = stream.readBoolean()
                val encrypted = ByteArray(chunkLength).also { stream.readFully(it) }

                val cipher = createCipher(Cipher.DECRYPT_MODE, key, fileNonce, counter)
                cipher.updateAAD(chunkAad(header, counter, isFinal))
                // A bad tag throws AEADBadTagException here, before a single byte
                // of this block is written out.
                val plain = cipher.doFinal(encrypted)
                output.write(plain)
                // Progress counts recovered plaintext bytes, not container bytes.
                processed += plain.size
                plain.fill(0)
                onProgress(CryptoProgress(processed, totalBytes))
                counter++
            }
            output.flush()
            CryptoResult.Success(bytesProcessed = processed, recoveredName = recoveredName)
        } catch (_: AEADBadTagException) {
            CryptoResult.Failure("Wrong password, or the file has been altered. Nothing was recovered.")
        } catch (_: EOFException) {
            CryptoResult.Failure("The file ends before the final block. It is incomplete or truncated.")
        } catch (e: Exception) {
            CryptoResult.Failure(e.message ?: "Decryption failed.")
        } finally {
            key?.fill(0)
        }
    }

    // ----------------------------------------------------------------- helpers

    fun deriveKey(
        password: CharArray,
        salt: ByteArray,
        keySize: KeySize,
        iterations: Int,
    ): ByteArray {
        // keyBits sets the output length, so the encoded key is keyBits / 8 bytes.
        val spec = PBEKeySpec(password, salt, iterations, keySize.keyBits)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec)
                .encoded
        } finally {
            // Clears the spec's password copy even when key generation throws.
            spec.clearPassword()
        }
    }

    /**
     * The nonce for one chunk: the random 12-byte file prefix, XOR-masked with
     * the chunk counter in its last eight bytes.
     */
    private fun nonceForCounter(fileNonce: ByteArray, counter: Long): ByteArray {
        // Works on a copy so the file prefix stays unchanged for later counters.
        val nonce = fileNonce.copyOf()
        var c = counter
        // Walks indices 11 down to 4, low counter byte first, so the counter is XORed in
        // big-endian. Example: counter 258 (0x0102) XORs byte 11 with 0x02 and byte 10 with 0x01;
        // counter 0 leaves the prefix unchanged.
        for (i in nonce.lastIndex downTo nonce.size - Long.SIZE_BYTES) {
            nonce[i] = (nonce[i].toLong() xor (c and 0xff)).toByte()
            c = c ushr 8
        }
        return nonce
    }

    private fun createCipher(
        mode: Int,
        key: ByteArray,
        fileNonce: ByteArray,
        counter: Long,
    ): Cipher {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            mode,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_LENGTH * 8, nonceForCounter(fileNonce, counter)),
        )
        return cipher
    }

    private fun buildHeader(
        options: EncryptOptions,
        salt: ByteArray,
        fileNonce: ByteArray,
        hasName: Boolean,
    ): ByteArray = writeHeader(
        keySize = options.keySize,
        iterations = options.kdf.iterations,
        salt = salt,
        fileNonce = fileNonce,
        hasName = hasName,
    )

    /**
     * Shared by encrypt and decrypt, so both produce byte-identical AAD; its field order must
     * match the order decrypt reads the header.
     */
    private fun writeHeader(
        keySize: KeySize,
        iterations: Int,
        salt: ByteArray,
        fileNonce: ByteArray,
        hasName: Boolean,
    ): ByteArray {
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use { out ->
            out.write("FYLOENC1".toByteArray(Charsets.US_ASCII))
            out.writeByte(1)
            out.writeByte(keySize.headerCode)
            out.writeInt(iterations)
            out.writeByte(salt.size)
            out.write(salt)
            out.write(fileNonce)
            out.writeByte(if (hasName) 1 else 0)
        }
        return buffer.toByteArray()
    }

    /**
     * Every chunk's AAD is the whole header plus its counter and final flag, not
     * just the counter. That binds the KDF and key-length parameters into each
     * tag, so a swapped salt or a changed iteration count fails authentication.
     */
    private fun chunkAad(header: ByteArray, counter: Long, isFinal: Boolean): ByteArray {
        val tail = ByteArray(9)
        var c = counter
        // Appends the counter as eight big-endian bytes, then the flag. Example: counter 1, final,
        // gives the tail 00 00 00 00 00 00 00 01 01.
        for (i in 7 downTo 0) {
            tail[i] = (c and 0xff).toByte()
            c = c ushr 8
        }
        tail[8] = if (isFinal) 1 else 0
        return header + tail
    }

    /** Fills [buffer] completely unless the stream ends first. */
    private fun readFully(input: InputStream, buffer: ByteArray): Int {
        var filled = 0
        while (filled < buffer.size) {
            // A single read may return fewer bytes than asked, so this loops until the buffer is
            // full or the stream ends.
            val count = input.read(buffer, filled, buffer.size - filled)
            // At end of stream the partial count is returned, which is 0 when nothing was left.
            if (count < 0) break
            filled += count
        }
        return filled
    }

    /** 9 random bytes rendered as 18 hex characters, plus the encrypted-file extension. */
    fun generateEncryptedName(): String {
        val raw = ByteArray(9).also(SecureRandom()::nextBytes)
        // Each byte formats as two lowercase hex digits, negative bytes included, so the name is
        // 18 characters before the extension.
        return raw.joinToString("") { "%02x".format(it) } + ".fyloenc"
    }

    /**
     * A name without a dot yields an empty extension and so false; "a.FYLOENC" matches because
     * case is ignored.
     */
    fun isEncryptedName(name: String): Boolean =
        name.substringAfterLast('.', "").equals("fyloenc", ignoreCase = true)

    /**
     * A recovered sealed name made safe to offer as a file name: the last path segment, without
     * control characters. Null when nothing usable is left.
     */
    fun sanitizeRecoveredName(name: String?): String? =
        name?.substringAfterLast('/')?.substringAfterLast('\\')
            ?.filter { !it.isISOControl() }?.trim()
            ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
}
