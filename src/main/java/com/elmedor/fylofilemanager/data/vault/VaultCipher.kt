package com.elmedor.fylofilemanager.data.vault

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.InputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts and decrypts vault files with AES-256-GCM keys held in the
 * Android Keystore. Files are either in the legacy stream format (magic,
 * IV, one GCM stream) or in the segmented format handled by [SegmentedVaultCipher].
 */
class VaultCipher {

    /** Decrypts a legacy-format vault file into [target]. */
    fun decryptLegacyFile(source: File, target: File, onProgress: (Long) -> Unit) {
        // Closed inner-first: the output, then the cipher stream, then the raw input.
        source.inputStream().use { raw ->
            openDecryptingStream(raw).use { cipherStream ->
                target.outputStream().buffered().use { out ->
                    val buffer = ByteArray(65536)
                    // Counts plaintext bytes, so onProgress reports decrypted bytes written, not
                    // encrypted bytes read.
                    var copied = 0L
                    while (true) {
                        val read = cipherStream.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        copied += read
                        onProgress(copied)
                    }
                }
            }
        }
    }

    /** Decrypts [source] into [target], whichever of the two formats it is in. */
    fun decryptFile(source: File, target: File, onProgress: (Long) -> Unit) {
        if (!isSegmentedFile(source)) {
            decryptLegacyFile(source, target, onProgress)
            return
        }
        openSegmentedFile(source).use { reader ->
            target.outputStream().buffered().use { out ->
                val buffer = ByteArray(65536)
                var copied = 0L
                while (true) {
                    // copied doubles as the next read offset; a result of 0 or less ends the copy.
                    val read = reader.read(copied, buffer, 0, 65536)
                    if (read <= 0) break
                    out.write(buffer, 0, read)
                    copied += read
                    onProgress(copied)
                }
            }
        }
    }

    /** Key for the legacy stream format; the Keystore generates its IVs. */
    val vaultKey: SecretKey
        get() = getOrCreateKey(keystoreAlias, randomizedEncryption = true)

    /** Key for the segmented format; callers may supply their own IVs. */
    val segmentKey: SecretKey
        get() = getOrCreateKey(segmentKeystoreAlias, randomizedEncryption = false)

    /** Returns the AES-256-GCM key stored under [alias], creating it if missing. */
    fun getOrCreateKey(alias: String, randomizedEncryption: Boolean): SecretKey {
        // load(null) must run before the AndroidKeyStore can be queried.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey?.let { return it }
        // Reached when no secret key is stored under alias, including when a different kind of
        // entry sits there.
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // With randomized encryption required, the Keystore rejects IVs the caller supplies on
        // encrypt, so the segment key turns it off.
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(randomizedEncryption)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    /**
     * Creates either key if it is missing; any Keystore failure gives false instead of throwing.
     */
    fun isKeyReady(): Boolean = runCatching {
        vaultKey
        segmentKey
    }.isSuccess

    /** Checks the legacy header (magic and 12-byte IV) and returns a decrypting stream over the rest. */
    fun openDecryptingStream(raw: InputStream): InputStream {
        val magic = ByteArray(headerLength)
        // The whole magic must arrive in one read; a short read is rejected just like a wrong
        // magic.
        val magicRead = raw.read(magic)
        if (magicRead != headerLength || !magic.contentEquals(header)) {
            throw IllegalArgumentException("This vault file isn't encrypted with Fylo's vault key.")
        }
        val iv = ByteArray(12)
        val ivRead = raw.read(iv)
        if (ivRead != iv.size) {
            throw IllegalArgumentException("This vault file's header is truncated.")
        }
        // 128 is the GCM authentication tag length in bits.
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, vaultKey, GCMParameterSpec(128, iv))
            CipherInputStream(raw, this)
        }
    }

    /** Whether [file] is in the segmented format. */
    fun isSegmentedFile(file: File): Boolean = SegmentedVaultCipher.isVault(file)

    /** Opens a segmented-format file for reads at arbitrary offsets. */
    internal fun openSegmentedFile(file: File): SegmentedVaultCipher.VaultReader = SegmentedVaultCipher.openReader(file, segmentKey)

    /** Encrypts [source] into [target] in the segmented format. */
    fun encryptFile(source: File, target: File, onProgress: (Long) -> Unit) {
        SegmentedVaultCipher.encryptFile(source, target, segmentKey, onProgress = onProgress)
    }

    companion object {
        /**
         * Changing either alias makes new keys, so files encrypted under the old key can no longer
         * be decrypted.
         */
        private const val keystoreAlias = "fylo_vault_aes_gcm"
        private const val segmentKeystoreAlias = "fylo_vault_seg_aes_gcm"
        /**
         * Eight-byte magic at the start of every legacy-format file, followed by the 12-byte IV.
         */
        private val header = byteArrayOf('F'.code.toByte(), 'Y'.code.toByte(), 'L'.code.toByte(), 'O'.code.toByte(), 'V'.code.toByte(), 'L'.code.toByte(), 'T'.code.toByte(), '1'.code.toByte())
        private val headerLength = header.size
    }
}
