package unnamed

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Password-protected file vault.
 *
 *  - A random master key encrypts the files; it is stored only wrapped by a
 *    PBKDF2 key from the user's password and then by a hardware keystore key,
 *    so a copied app-data dump cannot be brute-forced off-device.
 *  - Streaming + chunk-authenticated GCM so large files never sit in RAM and
 *    cannot be truncated/reordered without detection.
 *  - Exponential lockout + optional wipe-on-repeat-failure.
 *  - Auto-lock when idle or when the app goes to the background.
 */
class AdvancedVault(context: Context) {

    /** Whether a vault exists, and whether its key is in memory. */
    enum class LockState { NOT_SET_UP, LOCKED, UNLOCKED }

    // ── Disk layout ─────────────────────────────────────────────────────────────
    private val appContext = context.applicationContext

    private val vaultDir = File(appContext.filesDir, "advanced_vault")
    private val blobsDir = File(vaultDir, "blobs")
    private val metaFile = File(vaultDir, "vault.meta")   // wrapped key + slow-hash params
    private val indexFile = File(vaultDir, "index.bin")   // encrypted file list

    // Decrypted file views; wiped aggressively and never inside the vault.
    private val viewCacheDir = File(appContext.cacheDir, "avault_view")

    private val secureRandom = SecureRandom()
    private val mutex = Mutex()

    // ── Public state ────────────────────────────────────────────────────────────
    private val _lockState = MutableStateFlow(
        if (metaFile.isFile) LockState.LOCKED else LockState.NOT_SET_UP
    )
    val lockState: StateFlow<LockState> = _lockState.asStateFlow()

    private val _entries = MutableStateFlow<List<VaultFile>>(emptyList())
    val entries: StateFlow<List<VaultFile>> = _entries.asStateFlow()

    // ── Session secrets (never persisted in plaintext) ───────────────────────────
    /** The 256-bit vault master key. Lives only in memory while unlocked. */
    @Volatile
    private var masterKey: ByteArray? = null

    @Volatile
    private var lastActivity = 0L
    private var autoLockJob: Job? = null

    /** When set, the next background event does not lock the vault. */
    @Volatile
    private var lockSuppressed = false

    /**
     * SupervisorJob keeps one failing child from cancelling the auto-lock job or later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        // Clear any decrypted previews left over from before process death.
        scope.launch { runCatching { viewCacheDir.deleteRecursively() } }
    }

    // ── Lifecycle / session ────────────────────────────────────────────────────

    fun touchActivity() {
        lastActivity = System.currentTimeMillis()
    }

    /** Skip locking on the next time the app goes to the background. */
    fun suppressNextLock() {
        lockSuppressed = true
    }

    fun cancelLockSuppression() {
        lockSuppressed = false
    }

    /** Locks the vault unless a single skip was requested with [suppressNextLock]. */
    fun onAppBackgrounded() {
        // Suppression is one-shot: it is cleared by the background event it skips.
        if (lockSuppressed) {
            lockSuppressed = false
            return
        }
        lock()
    }

    private fun onUnlocked() {
        _lockState.value = LockState.UNLOCKED
        touchActivity()
        autoLockJob?.cancel()
        autoLockJob = scope.launch {
            while (isActive) {
                delay(15_000)
                // The check runs every 15 s, so locking can happen up to 15 s after the limit. The
                // limit is re-read from metadata each tick; the default of 2 minutes is 120000 ms.
                if (System.currentTimeMillis() - lastActivity > getAutoLockMinutes() * 60_000L) {
                    lock()
                    break
                }
            }
        }
    }

    /** Wipe the in-memory key and decrypted previews. Called on background / timeout. */
    fun lock() {
        masterKey?.fill(0)
        masterKey = null
        _entries.value = emptyList()
        autoLockJob?.cancel()
        autoLockJob = null
        runCatching { viewCacheDir.deleteRecursively() }
        // Only UNLOCKED moves to LOCKED; NOT_SET_UP and LOCKED stay as they are.
        if (_lockState.value == LockState.UNLOCKED) {
            _lockState.value = LockState.LOCKED
        }
    }

    fun isVaultCreated(): Boolean = metaFile.isFile

    // ── Vault creation / unlock ─────────────────────────────────────────────────

    /** PBKDF2 iterations. */
    private val slowHashIterations = 1_000_000

    /**
     * Build a brand-new vault protected by [password]. The master key is random;
     * it is wrapped by the password and the result is wrapped again by a
     * hardware keystore key, so the stored blob is useless off the device.
     */
    suspend fun create(password: CharArray): Result<Unit> = mutex.withLock {
        withContext(Dispatchers.Default) {
            // Refuse before the rollback below, so an existing vault is never deleted.
            if (metaFile.exists()) {
                // Checked before the try, because the rollback in the catch deletes the whole
                // vault directory.
                return@withContext Result.failure(IllegalStateException("A vault already exists."))
            }
            try {
                vaultDir.mkdirs()
                blobsDir.mkdirs()

                // Random 256-bit master key the files are encrypted with.
                val master = ByteArray(32).also { secureRandom.nextBytes(it) }

                // 1) Password wrap — the primary, slow KDF protecting the key.
                val salt = ByteArray(32).also { secureRandom.nextBytes(it) }
                val wrapped1 = encryptWithPassword(master, password, salt, slowHashIterations)

                // 2) Hardware wrap — useless off-device.
                val wrapped2 = encryptWithDeviceKey(wrapped1)

                // "autoLock" is in minutes, and "fails" and "lockUntil" drive the lockout in
                // onFailedAttempt.
                val meta = JSONObject()
                    .put("v", 1)
                    .put("salt", base64Encode(salt))
                    .put("iter", slowHashIterations)
                    .put("dev", base64Encode(wrapped2))
                    .put("fails", 0)
                    .put("lockUntil", 0L)
                    .put("autoLock", 2)
                    .put("wipe", false)
                    .put("created", System.currentTimeMillis())
                writeMetaFile(meta)

                masterKey = master
                _entries.value = emptyList()
                // Writes an empty index so the vault starts with a valid, encrypted index file.
                writeIndex(emptyList())
                onUnlocked()
                Result.success(Unit)
            } catch (t: Throwable) {
                // Roll back a half-created vault so the user never ends up stuck on
                // a partial creation.
                runCatching { vaultDir.deleteRecursively() }
                deleteKeystoreKeys()
                _lockState.value = LockState.NOT_SET_UP
                Result.failure(t)
            }
        }.also { password.fill('\u0000') }
    }

    /**
     * Try to unlock the vault with [password]. Enforces an exponential lockout
     * after repeated failures and optionally destroys the vault entirely after
     * the configured number of failed attempts.
     */
    suspend fun unlock(password: CharArray): UnlockResult = mutex.withLock {
        withContext(Dispatchers.Default) {
            try {
                val meta = readMetaJson() ?: return@withContext UnlockResult.Error("missing")

                // Enforce any active lockout before doing anything expensive.
                val lockUntil = meta.optLong("lockUntil", 0)
                if (System.currentTimeMillis() < lockUntil) {
                    return@withContext UnlockResult.LockedOut(lockUntil)
                }

                // The device layer must open before the slow guess; an unusable
                // device key does not count as a failed password guess.
                val deviceWrapped = try {
                    decryptWithDeviceKey(base64Decode(meta.getString("dev")))
                } catch (_: KeyPermanentlyInvalidatedException) {
                    return@withContext UnlockResult.Unavailable
                } catch (_: KeyStoreException) {
                    return@withContext UnlockResult.Unavailable
                } catch (_: UnrecoverableKeyException) {
                    return@withContext UnlockResult.Unavailable
                } catch (_: NullPointerException) {
                    // The `as SecretKey` cast in decryptWithDeviceKey throws NullPointerException
                    // when the device alias is absent. That case is reported as Unavailable and
                    // does not count as a guess.
                    return@withContext UnlockResult.Unavailable
                }

                val passKey = try {
                    decryptWithPassword(
                        deviceWrapped,
                        password,
                        base64Decode(meta.getString("salt")),
                        meta.getInt("iter"),
                    )
                } catch (_: AEADBadTagException) {
                    // Only a GCM tag mismatch counts as a wrong password. Any other exception
                    // reaches the outer catch and leaves the failure counter untouched.
                    return@withContext onFailedAttempt(meta)
                }

                // Success — reset the failure counter.
                updateMeta { it.put("fails", 0).put("lockUntil", 0L) }
                // The password layer yields the master key itself.
                masterKey = passKey
                _entries.value = loadIndex(passKey)
                onUnlocked()
                UnlockResult.Success
            } catch (e: Exception) {
                UnlockResult.Error(e.javaClass.simpleName)
            } finally {
                password.fill('\u0000')
            }
        }
    }

    /**
     * Unlock using the hardware-bound biometric cipher after the biometric
     * prompt authenticates it. The cipher decrypts a biometric-wrapped copy of
     * the master key; the key is invalidated on new biometric enrollment and can
     * only decrypt after the system prompt unlocks it.
     */
    suspend fun unlockWithBiometric(cipher: Cipher): UnlockResult = mutex.withLock {
        withContext(Dispatchers.Default) {
            try {
                val meta = readMetaJson()
                val bio = meta?.optJSONObject("bio") ?: error("off")
                val wrapped = bio.getString("ct")
                // [cipher] must already be unlocked by the biometric prompt. With no "bio" entry,
                // this reports Error rather than Success.
                val master = cipher.doFinal(base64Decode(wrapped))
                masterKey = master
                _entries.value = loadIndex(master)
                updateMeta { it.put("fails", 0).put("lockUntil", 0L) }
                onUnlocked()
                UnlockResult.Success
            } catch (t: Throwable) {
                UnlockResult.Error(t.javaClass.simpleName)
            }
        }
    }

    // ── Biometric ───────────────────────────────────────────────────────────────

    fun isBiometricEnabled(): Boolean {
        val meta = readMetaJson() ?: return false
        return meta.has("bio")
    }

    /** A fresh biometric-unlocked cipher for the enrollment prompt. */
    fun createBiometricCipher(): Cipher? = runCatching {
        // Each enrollment replaces the biometric key, so any previously stored "bio" blob stays
        // unreadable until enrollBiometric runs with the new cipher.
        deleteKey(KEY_BIO_ALIAS)
        val key = biometricKey()
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
    }.getOrNull()

    /** Cipher tied to the current biometric enrollment. Returns null if gone. */
    fun getBiometricCipher(): Cipher? {
        val bio = readMetaJson()?.optJSONObject("bio") ?: return null
        return try {
            val key = loadKeyStore().getKey(KEY_BIO_ALIAS, null) as? SecretKey
                ?: return disableBiometricCipher()
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(GCM_TAG_BITS, base64Decode(bio.getString("iv"))),
                )
            }
        } catch (_: KeyPermanentlyInvalidatedException) {
            // New biometrics were enrolled — the stored blob is unrecoverable.
            disableBiometric()
            null
        } catch (_: Exception) {
            null
        }
    }

    /** Encrypt the master key behind the already-authenticated [cipher]. */
    fun enrollBiometric(cipher: Cipher): Boolean = runCatching {
        val master = masterKey ?: error("locked")
        val wrapped = cipher.doFinal(master)
        // The keystore chose the IV during init; it is stored so getBiometricCipher can build the
        // matching decrypt cipher.
        updateMeta { it.put("bio", JSONObject().put("iv", base64Encode(cipher.iv)).put("ct", base64Encode(wrapped))) }
    }.isSuccess

    private fun disableBiometricCipher(): Cipher? = null.also { disableBiometric() }

    fun disableBiometric() {
        updateMeta {
            it.remove("bio")
            it
        }
        deleteKey(KEY_BIO_ALIAS)
    }

    // ── Auto-lock / failure policy ──────────────────────────────────────────────

    fun setAutoLockMinutes(minutes: Int) = updateMeta { it.put("autoLock", minutes.coerceIn(1, 30)) }
    fun getAutoLockMinutes(): Int = readMetaJson()?.optInt("autoLock", 2) ?: 2

    fun setWipeOnFailure(on: Boolean) = updateMeta { it.put("wipe", on) }
    fun isWipeOnFailure(): Boolean = readMetaJson()?.optBoolean("wipe", false) ?: false

    private fun onFailedAttempt(meta: JSONObject): UnlockResult {
        val fails = meta.optInt("fails", 0) + 1
        // With wipe on, the tenth consecutive failure destroys the vault before any lockout is
        // computed.
        if (meta.optBoolean("wipe", false) && fails >= 10) {
            wipeVault()
            return UnlockResult.Wiped
        }
        // Exponential lockout from the fifth failure: 30s, 60s, 2m, … capped at 1h.
        var lockUntil = 0L
        if (fails >= 5) {
            val exp = (fails - 5).coerceAtMost(7)
            // Capping exp at 7 keeps the shift small; 30 s shl 7 is 3840 s, which the 1 h cap
            // trims. Failures 5 to 11 give 30 s, 1 m, 2 m, 4 m, 8 m, 16 m and 32 m; failure 12 and
            // later give 1 h.
            val millis = (30_000L shl exp).coerceAtMost(3_600_000L)
            lockUntil = System.currentTimeMillis() + millis
        }
        updateMeta { it.put("fails", fails).put("lockUntil", lockUntil) }
        return if (lockUntil > 0) UnlockResult.LockedOut(lockUntil)
        else UnlockResult.WrongPassword(if (meta.optBoolean("wipe", false)) 10 - fails else null)
    }

    // ── Password change / password-strength ─────────────────────────────────────

    suspend fun changePassword(current: CharArray, next: CharArray): Result<Unit> = mutex.withLock {
        try {
            withContext(Dispatchers.Default) {
                rewrapPassword(current, next)
            }
        } finally {
            current.fill('\u0000')
            next.fill('\u0000')
        }
    }

    /**
     * Only salt, iter and dev change. The master key, data keys, blobs and index stay valid
     * without re-encryption.
     */
    private fun rewrapPassword(current: CharArray, next: CharArray): Result<Unit> = runCatching {
        val meta = readMetaJson() ?: error("missing")
        // Unwrap the master key with the current password, then wrap it again
        // under the new password with a fresh salt.
        val deviceWrapped = decryptWithDeviceKey(base64Decode(meta.getString("dev")))
        val master = try {
            decryptWithPassword(deviceWrapped, current, base64Decode(meta.getString("salt")), meta.getInt("iter"))
        } catch (_: AEADBadTagException) {
            error("wrong")
        }

        val newSalt = ByteArray(32).also { secureRandom.nextBytes(it) }
        val wrapped1 = encryptWithPassword(master, next, newSalt, slowHashIterations)
        val wrapped2 = encryptWithDeviceKey(wrapped1)
        master.fill(0)

        updateMeta {
            it.put("salt", base64Encode(newSalt))
                .put("iter", slowHashIterations)
                .put("dev", base64Encode(wrapped2))
        }
    }

    /** Rough password strength: 0 when shorter than 8 characters, otherwise 1 to 4. */
    fun passwordStrength(password: CharArray): Int {
        if (password.size < 8) return 0
        var classes = 0
        if (password.any { it.isLowerCase() }) classes++
        if (password.any { it.isUpperCase() }) classes++
        if (password.any { it.isDigit() }) classes++
        if (password.any { !it.isLetterOrDigit() }) classes++
        val lengthScore = when {
            password.size >= 20 -> 3
            password.size >= 14 -> 2
            password.size >= 10 -> 1
            else -> 0
        }
        return (lengthScore + (classes - 1).coerceAtLeast(0)).coerceIn(1, 4)
    }

    // ── Import / export ───────────────────────────────────────────────────────

    suspend fun `import`(
        uris: List<Uri>,
        deleteSource: Boolean,
        onProgress: (ImportProgress) -> Unit,
    ): ImportSummary = withContext(Dispatchers.IO) {
        // While locked, every URI counts as failed and nothing is read.
        val sessionKey = masterKey ?: return@withContext ImportSummary(0, uris.size, 0)
        // A private copy, so a lock during the import cannot zero the key these blobs use.
        val key = sessionKey.copyOf()
        blobsDir.mkdirs()
        val resolver = appContext.contentResolver
        var imported = 0
        var failed = 0
        var undeleted = 0
        uris.forEachIndexed { index, uri ->
            coroutineContext.ensureActive()
            touchActivity()
            var name = "File ${index + 1}"
            var size = -1L
            runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                    ?.use { c ->
                        if (c.moveToFirst()) {
                            if (!c.isNull(0)) name = c.getString(0)
                            if (!c.isNull(1)) size = c.getLong(1)
                        }
                    }
            }
            val mime = runCatching { resolver.getType(uri) }.getOrNull()
            val id = generateRandomId()
            // The blob gets its final name only after the full stream is written. loadIndex also
            // drops entries whose blob file is absent.
            val tmp = File(blobsDir, "$id.part")

            val fileResult = runCatching {
                resolver.openInputStream(uri).use { input ->
                    checkNotNull(input) { "unreadable" }
                    FileOutputStream(tmp).use { output ->
                        encryptVaultStream(input, output, id, key) { doneBytes ->
                            val frac = if (size > 0) (doneBytes / size.toFloat()).coerceIn(0f, 1f) else 0f
                            onProgress(ImportProgress(index, uris.size, (index + frac) / uris.size))
                        }
                    }
                }
                // Commit the fully-written file under its final id.
                check(tmp.renameTo(File(blobsDir, id)))
            }

            if (fileResult.isSuccess) {
                // When the provider gives no size, the stored blob length is used, which includes
                // header and tag overhead.
                val realSize = if (size >= 0) size else File(blobsDir, id).length()
                val entry = VaultFile(id, name, realSize, mime, System.currentTimeMillis())
                // The mutex is held only around the index write. Encryption runs without it, so
                // other vault calls are not blocked during a long import.
                val committed = mutex.withLock {
                    // The vault was locked (or re-unlocked) since the import started.
                    if (masterKey !== sessionKey) return@withLock false
                    val updated = _entries.value + entry
                    writeIndex(updated, key)
                    _entries.value = updated
                    true
                }
                if (!committed) {
                    File(blobsDir, id).delete()
                    failed++
                    return@forEachIndexed
                }
                imported++
                if (deleteSource) {
                    val deleted = runCatching {
                        // deleteDocument only accepts document URIs. Any other URI throws and is
                        // counted as undeleted.
                        DocumentsContract.deleteDocument(resolver, uri)
                    }.getOrDefault(false)
                    if (!deleted) undeleted++
                }
                onProgress(ImportProgress(index + 1, uris.size, (index + 1f) / uris.size))
            } else {
                tmp.delete()
                failed++
            }
        }
        ImportSummary(imported, failed, undeleted).also { key.fill(0) }
    }

    /** Decrypt [id] to a throwaway file in cache for in-app viewing. */
    suspend fun decryptForViewing(id: String): File? = withContext(Dispatchers.IO) {
        val key = masterKey ?: return@withContext null
        val entry = _entries.value.find { it.id == id } ?: return@withContext null
        touchActivity()
        // A fresh random directory per view lets the display name be kept without colliding with
        // other views.
        val dir = File(viewCacheDir, generateRandomId()).apply { mkdirs() }
        val out = File(dir, sanitizeFileName(entry.name))
        val ok = runCatching {
            File(blobsDir, id).inputStream().use { input ->
                out.outputStream().use { output ->
                    decryptVaultStream(input, output, id, key)
                }
            }
        }.isSuccess
        if (ok) out else {
            dir.deleteRecursively()
            null
        }
    }

    /** Give the entry [id] a new display name. */
    suspend fun rename(id: String, newName: String): Unit = withContext(Dispatchers.IO) {
        val key = masterKey ?: return@withContext
        touchActivity()
        mutex.withLock {
            val updated = _entries.value.map { if (it.id == id) it.copy(name = sanitizeFileName(newName)) else it }
            writeIndex(updated, key)
            _entries.value = updated
        }
    }

    /** Remove the entries [ids] from the index and delete their encrypted blobs. */
    suspend fun delete(ids: Collection<String>): Unit = withContext(Dispatchers.IO) {
        val key = masterKey ?: return@withContext
        touchActivity()
        mutex.withLock {
            val updated = _entries.value.filter { it.id !in ids }
            writeIndex(updated, key)
            _entries.value = updated
        }
        // Blobs are removed only after the index no longer lists them. A blob that fails to delete
        // is left unlisted.
        ids.forEach { File(blobsDir, it).delete() }
    }

    /**
     * Decrypt the selected files into a public Downloads folder. Returns the
     * decrypted files on success.
     */
    suspend fun export(ids: Collection<String>): List<File> = withContext(Dispatchers.IO) {
        val key = masterKey ?: return@withContext emptyList()
        val exportDir = File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS,
            ),
            "Fylo/Advanced vault",
        ).apply { mkdirs() }

        val results = mutableListOf<File>()
        ids.forEach { id ->
            touchActivity()
            val entry = _entries.value.find { it.id == id } ?: return@forEach
            // Never overwrites an existing download; a numbered name is chosen instead.
            val out = uniqueFileIn(exportDir, sanitizeFileName(entry.name))
            runCatching {
                File(blobsDir, id).inputStream().use { input ->
                    out.outputStream().use { output ->
                        decryptVaultStream(input, output, id, key)
                    }
                }
            }.onSuccess {
                results.add(out)
            }.onFailure {
                out.delete()
            }
        }
        results
    }

    /** Destroy the whole vault and its keystore keys. */
    suspend fun destroy() = mutex.withLock {
        withContext(Dispatchers.IO) {
            wipeVault()
        }
    }

    private fun wipeVault() {
        lock()
        runCatching { vaultDir.deleteRecursively() }
        deleteKeystoreKeys()
        _lockState.value = LockState.NOT_SET_UP
    }

    // ── Index & metadata persistence ─────────────────────────────────────────────

    private fun loadIndex(key: ByteArray): List<VaultFile> {
        if (!indexFile.isFile) return emptyList()
        val blob = indexFile.readBytes()
        // The index file is a 12-byte nonce followed by ciphertext and tag.
        val nonce = blob.copyOfRange(0, 12)
        val cipher = newAesGcmCipher(Cipher.DECRYPT_MODE, key, nonce, INDEX_AAD)
        val plain = cipher.doFinal(blob, 12, blob.size - 12)
        val arr = JSONArray(String(plain, Charsets.UTF_8))
        plain.fill(0)
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            VaultFile(
                id = o.getString("id"),
                name = o.getString("name"),
                size = o.optLong("size"),
                mime = o.optString("mime").ifEmpty { null },
                added = o.optLong("added"),
            )
        }
            // Drop entries whose blob is missing (e.g. an interrupted import).
            .filter { File(blobsDir, it.id).isFile }
    }

    private fun writeIndex(items: List<VaultFile>, key: ByteArray? = masterKey) {
        val k = key ?: error("locked")
        val arr = JSONArray()
        items.forEach { e ->
            arr.put(
                JSONObject()
                    .put("id", e.id)
                    .put("name", e.name)
                    .put("size", e.size)
                    .put("mime", e.mime ?: "")
                    .put("added", e.added),
            )
        }
        val plain = arr.toString().toByteArray(Charsets.UTF_8)
        val nonce = ByteArray(12).also { secureRandom.nextBytes(it) }
        val cipher = newAesGcmCipher(Cipher.ENCRYPT_MODE, k, nonce, INDEX_AAD)
        val ct = cipher.doFinal(plain)
        plain.fill(0)
        val tmp = File(vaultDir, "index.bin.tmp")
        tmp.writeBytes(nonce + ct)
        // renameTo does not always replace an existing file, so the target is removed and the
        // rename retried. check throws if it still fails.
        if (!tmp.renameTo(indexFile)) { indexFile.delete(); check(tmp.renameTo(indexFile)) }
    }

    private fun writeMetaFile(meta: JSONObject) {
        vaultDir.mkdirs()
        val tmp = File(vaultDir, "vault.meta.tmp")
        tmp.writeText(meta.toString())
        if (!tmp.renameTo(metaFile)) { metaFile.delete(); check(tmp.renameTo(metaFile)) }
    }

    private fun readMetaJson(): JSONObject? =
        runCatching { JSONObject(metaFile.readText()) }.getOrNull()

    /**
     * Serialises read-modify-write of the metadata across threads. When metadata is missing or
     * unreadable, the change is dropped silently.
     */
    @Synchronized
    private fun updateMeta(change: (JSONObject) -> JSONObject) {
        val meta = readMetaJson() ?: return
        writeMetaFile(change(meta))
    }

    // ── Streaming file crypto ────────────────────────────────────────────────────

    /**
     * Encrypt [input] into [output] using a freshly generated 256-bit file-data
     * key that is *only* wrapped by the vault master key. [onBytes] reports the
     * running plaintext byte count for progress reporting.
     *
     * The master key never directly encrypts file contents.
     */
    private fun encryptVaultStream(
        input: InputStream,
        output: OutputStream,
        id: String,
        vaultKey: ByteArray,
        onBytes: (Long) -> Unit,
    ) {
        // ── 1) Random per-file data key & nonces ────────────────────────────────
        val dataKey = ByteArray(32).also { secureRandom.nextBytes(it) }
        val fileNonce = ByteArray(12).also { secureRandom.nextBytes(it) }
        try {
            // ── 2) Wrap the data key under the master key ───────────────────────
            val keyNonce = ByteArray(12).also { secureRandom.nextBytes(it) }
            // The AAD binds the wrapped data key to the blob id, so a blob copied under another id
            // fails to unwrap.
            val wrappedKey = newAesGcmCipher(
                Cipher.ENCRYPT_MODE, vaultKey, keyNonce, "key:$id".toByteArray(Charsets.UTF_8),
            ).doFinal(dataKey)

            // ── 3) Header ──────────────────────────────────────────────────────
            val out = DataOutputStream(output.buffered(STREAM_BUFFER_SIZE))
            // The header is the magic, the 12-byte file nonce, the 12-byte key nonce, the 2-byte
            // wrapped-key length and the wrapped key. decryptVaultStream reads it in exactly this
            // order.
            out.write(MAGIC)
            out.write(fileNonce)
            out.write(keyNonce)
            out.writeShort(wrappedKey.size)
            out.write(wrappedKey)

            // ── 4) Chunked body ────────────────────────────────────────────────
            val buf = ByteArray(CHUNK_SIZE)
            var chunk = 0L
            var total = 0L
            while (true) {
                val n = input.readFully(buf)
                // A short read only happens at end of input. A plaintext that is an exact multiple
                // of CHUNK_SIZE ends with an empty chunk flagged final; 128 KiB gives 65536, 65536
                // and then 0 bytes. Empty input is a single empty final chunk, so every stream
                // ends with a final flag.
                val isFinal = n < CHUNK_SIZE
                val nonce = nonceForChunk(fileNonce, chunk)
                val aad = chunkAad(id, chunk, isFinal)
                val enc = newAesGcmCipher(Cipher.ENCRYPT_MODE, dataKey, nonce, aad).doFinal(buf, 0, n.coerceAtLeast(0))
                // Each record is a 4-byte length, a 1-byte final flag, then ciphertext plus a
                // 16-byte tag. A full chunk is 65552 bytes.
                out.writeInt(enc.size)
                out.writeBoolean(isFinal)
                out.write(enc)
                total += n.coerceAtLeast(0)
                onBytes(total)
                chunk++
                if (isFinal) break
            }
            buf.fill(0)
            out.flush()
        } finally {
            dataKey.fill(0)
        }
    }

    /**
     * Reverse of [encryptVaultStream]. Throws if the master key is wrong, the
     * chunk order was tampered with, data is truncated, or the file was moved
     * to a different id.
     */
    private fun decryptVaultStream(
        input: InputStream,
        output: OutputStream,
        id: String,
        vaultKey: ByteArray,
    ) {
        val inp = DataInputStream(input.buffered(STREAM_BUFFER_SIZE))
        val magic = ByteArray(MAGIC.size).also { inp.readFully(it) }
        check(magic.contentEquals(MAGIC)) { "not a vault file" }
        val fileNonce = ByteArray(12).also { inp.readFully(it) }
        val keyNonce = ByteArray(12).also { inp.readFully(it) }
        val wrappedLen = inp.readUnsignedShort()
        // A 32-byte data key wrapped with GCM is 48 bytes (key plus tag), well inside this range.
        check(wrappedLen in 16..128)
        val wrappedKey = ByteArray(wrappedLen).also { inp.readFully(it) }
        val dataKey = newAesGcmCipher(
            Cipher.DECRYPT_MODE, vaultKey, keyNonce, "key:$id".toByteArray(Charsets.UTF_8),
        ).doFinal(wrappedKey)
        try {
            var chunk = 0L
            while (true) {
                val encLen = inp.readInt()
                // At most a full chunk plus its tag, with some slack.
                check(encLen in 0..CHUNK_SIZE + 64) { "damaged" }
                val isFinal = inp.readBoolean()
                val enc = ByteArray(encLen).also { inp.readFully(it) }
                val nonce = nonceForChunk(fileNonce, chunk)
                val aad = chunkAad(id, chunk, isFinal)
                // Each chunk is authenticated before it is written, but earlier chunks may already
                // be in [output] when a later one fails. Callers delete the output on failure.
                val dec = newAesGcmCipher(Cipher.DECRYPT_MODE, dataKey, nonce, aad).doFinal(enc)
                output.write(dec)
                dec.fill(0)
                chunk++
                if (isFinal) break
            }
            output.flush()
        } finally {
            dataKey.fill(0)
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    private fun newAesGcmCipher(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, iv))
            updateAAD(aad)
        }

    /** Derive a 256-bit AES key from the password using PBKDF2-HMAC-SHA256. */
    private fun deriveKey(password: CharArray, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(password, salt, iterations, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /** Wrap [key] under a key derived from [password]; the result is the IV followed by the ciphertext. */
    private fun encryptWithPassword(
        key: ByteArray,
        password: CharArray,
        salt: ByteArray,
        iterations: Int,
    ): ByteArray {
        val passKey = deriveKey(password, salt, iterations)
        try {
            val iv = ByteArray(12).also { secureRandom.nextBytes(it) }
            val ct = newAesGcmCipher(Cipher.ENCRYPT_MODE, passKey, iv, PASSWORD_AAD).doFinal(key)
            return iv + ct
        } finally {
            passKey.fill(0)
        }
    }

    private fun decryptWithPassword(
        sealed: ByteArray,
        password: CharArray,
        salt: ByteArray,
        iterations: Int,
    ): ByteArray {
        val key = deriveKey(password, salt, iterations)
        try {
            // The sealed layout is a 12-byte IV followed by ciphertext and tag, as produced by
            // encryptWithPassword.
            val iv = sealed.copyOfRange(0, 12)
            return newAesGcmCipher(Cipher.DECRYPT_MODE, key, iv, PASSWORD_AAD)
                .doFinal(sealed, 12, sealed.size - 12)
        } finally {
            key.fill(0)
        }
    }

    // ── Keystore machinery ───────────────────────────────────────────────────────

    private fun deviceKey(): SecretKey =
        generateKeyFor(KEY_DEVICE_ALIAS) { builder -> builder.requireUnlockedDevice(builder) }

    private fun encryptWithDeviceKey(data: ByteArray): ByteArray {
        // The device key is created on first use.
        val key = loadKeyStore().getKey(KEY_DEVICE_ALIAS, null) as? SecretKey ?: deviceKey()
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key)
        val iv = c.iv
        // The keystore picks the IV; it is prepended so decryptWithDeviceKey can read back the
        // first 12 bytes.
        return iv + c.doFinal(data)
    }

    private fun decryptWithDeviceKey(data: ByteArray): ByteArray {
        val key = loadKeyStore().getKey(KEY_DEVICE_ALIAS, null) as SecretKey
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, data.copyOfRange(0, 12)))
        return c.doFinal(data, 12, data.size - 12)
    }

    private fun biometricKey(): SecretKey =
        generateKeyFor(KEY_BIO_ALIAS) { builder -> builder.requireUserAuthentication(builder) }

    private fun generateKeyFor(
        alias: String,
        configure: (KeyGenParameterSpec.Builder) -> Unit,
    ): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        fun spec(strongBox: Boolean) = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .also(configure)
            .also {
                if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    it.setIsStrongBoxBacked(true)
                }
            }
            .build()

        return try {
            generator.init(spec(true))
            generator.generateKey()
        } catch (_: StrongBoxUnavailableException) {
            generator.init(spec(false))
            generator.generateKey()
        } catch (t: Exception) {
            // On P and later, retry without StrongBox; older devices rethrow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                generator.init(spec(false))
                generator.generateKey()
            } else throw t
        }
    }

    private fun KeyGenParameterSpec.Builder.requireUnlockedDevice(builder: KeyGenParameterSpec.Builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The device key can be used only while the device is unlocked.
            builder.setUnlockedDeviceRequired(true)
        }
    }

    private fun KeyGenParameterSpec.Builder.requireUserAuthentication(builder: KeyGenParameterSpec.Builder) {
        builder.setUserAuthenticationRequired(true)
        // Invalidate the key automatically if a new biometric is enrolled.
        builder.setInvalidatedByBiometricEnrollment(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A timeout of 0 means each operation must be authorised through the prompt.
            builder.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG,
            )
        } else {
            @Suppress("DEPRECATION")
            builder.setUserAuthenticationValidityDurationSeconds(-1)
        }
    }

    private fun deleteKeystoreKeys() {
        deleteKey(KEY_DEVICE_ALIAS)
        deleteKey(KEY_BIO_ALIAS)
    }

    private fun deleteKey(alias: String) {
        runCatching { loadKeyStore().deleteEntry(alias) }
    }

    private fun loadKeyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    // ── Misc ─────────────────────────────────────────────────────────────────────

    private fun java.io.InputStream.readFully(buffer: ByteArray): Int {
        var read = 0
        while (read < buffer.size) {
            // read may return fewer bytes than asked. This loops until the buffer is full or input
            // ends, so a short count always means end of input.
            val n = read(buffer, read, buffer.size - read)
            if (n < 0) break
            read += n
        }
        return read
    }

    private fun nonceForChunk(fileNonce: ByteArray, counter: Long): ByteArray {
        val nonce = fileNonce.copyOf()
        var v = counter
        // Folds the counter big-endian into the last 8 bytes of the 12-byte file nonce with XOR.
        // Chunk 0 uses the file nonce unchanged, and chunk 0x0102 flips the last byte by 0x02 and
        // the one before it by 0x01. Each chunk of a file therefore gets a distinct nonce under
        // that file's own data key.
        for (i in nonce.size - 1 downTo nonce.size - 8) {
            nonce[i] = (nonce[i].toLong() xor (v and 0xFF)).toByte()
            v = v ushr 8
        }
        return nonce
    }

    /**
     * The layout is the id bytes, then the 8-byte big-endian counter, then a final flag of 1 or 0.
     * A 32-character id gives 41 bytes. Binding position and finality into the tag makes
     * reordered, dropped or spliced chunks fail to decrypt.
     */
    private fun chunkAad(id: String, counter: Long, last: Boolean): ByteArray {
        val idb = id.toByteArray(Charsets.US_ASCII)
        val a = ByteArray(idb.size + 9)
        idb.copyInto(a)
        var v = counter
        for (i in 7 downTo 0) {
            a[idb.size + i] = (v and 0xFF).toByte()
            v = v ushr 8
        }
        a[idb.size + 8] = if (last) 1 else 0
        return a
    }

    /** 16 random bytes as lowercase hex. */
    private fun generateRandomId(): String {
        val bytes = ByteArray(16).also { secureRandom.nextBytes(it) }
        // Yields 32 lowercase hex characters, so the US-ASCII encoding in chunkAad is exact.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Replace characters not allowed in file names and cap the length. */
    private fun sanitizeFileName(raw: String): String {
        // Control characters and \ / : * ? " < > | become "_". Then surrounding whitespace and
        // trailing dots are removed. A blank result becomes "file", and the name is cut to 180
        // characters.
        val cleaned = Regex("[\\u0000-\\u001f\\\\/:*?\"<>|]").replace(raw, "_").trim().trimEnd('.')
        return (if (cleaned.isBlank()) "file" else cleaned).take(180)
    }

    /** [name] inside [folder], or "name (n).ext" with the first free n. */
    private fun uniqueFileIn(folder: File, name: String): File {
        val first = File(folder, name)
        if (!first.exists()) return first
        // A leading dot is not treated as an extension: ".bashrc" becomes ".bashrc (1)", while
        // "report.pdf" becomes "report (1).pdf".
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        var n = 1
        while (true) {
            val candidate = File(folder, name.substring(0, dot) + " (" + n + ")" + name.substring(dot))
            if (!candidate.exists()) return candidate
            n++
        }
    }

    private fun base64Encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun base64Decode(text: String): ByteArray =
        Base64.decode(text, Base64.NO_WRAP)

    private companion object {
        // Checked at the start of every blob; changing it makes existing blobs unreadable.
        private val MAGIC = "FYAVB1".toByteArray(Charsets.US_ASCII)
        private const val GCM_TAG_BITS = 128
        private const val CHUNK_SIZE = 64 * 1024
        private const val STREAM_BUFFER_SIZE = 256 * 1024

        // Changing an alias orphans the existing keystore key, and the stored wrapped key can no
        // longer be opened.
        private const val KEY_DEVICE_ALIAS = "fylo_advanced_vault_device_v1"
        private const val KEY_BIO_ALIAS = "fylo_advanced_vault_bio_v1"

        // Changing either AAD makes existing index or password-wrapped data fail authentication.
        private val INDEX_AAD = "fylo-advanced-vault-index-v1".toByteArray(Charsets.US_ASCII)
        private val PASSWORD_AAD = "fylo-advanced-vault-password-v1".toByteArray(Charsets.US_ASCII)
    }
}
