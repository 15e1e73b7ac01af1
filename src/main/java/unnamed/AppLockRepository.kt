/*
 * Stores an app-lock secret as a salted PBKDF2 hash in one config file under the app's files
 * directory, and counts failed attempts with timed lockouts. Writes go through writeConfig, which
 * rewrites the whole file and only then publishes the new LockState; the state flow starts from
 * readState at construction. verify checks a secret against readStoredHash. On success engageLock
 * raises the lockEngaged flag and clears the counters; on failure one more attempt and a possible
 * lockout deadline are recorded. The salt and hash survive each write unless new ones are passed.
 */
package unnamed

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class AppLockRepository
internal constructor(context: Context) {

    // Pairs the random salt with the derived key read from the config file.
    internal class SecretHash internal constructor(internal val salt: ByteArray, internal val hash: ByteArray)

    private val context: Context = context.applicationContext
    private val lockDir: File = File(this.context.filesDir, "applock")
    private val configFile: File = File(lockDir, "config")

    // Loaded from disk once at construction; afterwards changed by writeConfig, the write-failure
    // branches and disable.
    private val mutableState = MutableStateFlow(readState())
    internal val state: StateFlow<LockState> = mutableState.asStateFlow()

    // Starts false on each construction and is never written to the config file.
    private val mutableLockEngaged = MutableStateFlow(false)
    internal val lockEngaged: StateFlow<Boolean> = mutableLockEngaged.asStateFlow()

    // Zero when no deadline is set or it has passed; e.g. lockedUntil 0 gives a negative
    // difference, which is clamped to 0.
    internal val remainingLockoutMillis: Long
        get() = (mutableState.value.lockedUntil - System.currentTimeMillis()).coerceAtLeast(0L)

    internal fun clearLockIfReady() {
        // The flag is lowered only when the current state reports configured; otherwise it stays
        // as it is.
        if (mutableState.value.configured) mutableLockEngaged.value = false
    }

    internal fun engageLock() {
        mutableLockEngaged.value = true
        val s = mutableState.value
        // Skips the disk write when there is nothing to reset.
        if (s.attempts != 0 || s.lockedUntil != 0L) {
            val cleared = s.copy(attempts = 0, lockedUntil = 0L)
            // A failed write still clears the counts in memory, so the unlock goes on.
            runCatching { writeConfig(cleared) }.onFailure { mutableState.value = cleared }
        }
    }

    internal suspend fun setOwnSecret(m: LockMethod, secret: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                require(m == LockMethod.PIN || m == LockMethod.PATTERN || m == LockMethod.PASSWORD) {
                    "That lock method does not use a secret."
                }
                // Pattern length is measured on the string itself: four dots joined by joinDots,
                // such as 1-2-3-4, make 7 characters.
                require(secret.length >= minSecretLength(m)) {
                    "Too short — use at least ${minSecretLength(m)} ${describeSecretType(m)}."
                }
                // A fresh 16-byte salt for each new secret, so the same secret yields a different
                // hash.
                val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
                val hash = deriveKey(secret, salt)
                // A new LockState with only the method set replaces the attempt count and deadline
                // with LockState's defaults.
                writeConfig(LockState(method = m), newSalt = salt, newHash = hash)
            }
        }

    internal suspend fun useDeviceLock() {
        withContext(Dispatchers.IO) {
            // No salt or hash is passed, so writeConfig carries over the stored ones. A failed write
            // leaves the lock as it was.
            runCatching { writeConfig(LockState(method = LockMethod.DEVICE)) }
        }
    }

    internal suspend fun verify(secret: String): Boolean =
        withContext(Dispatchers.IO) {
            // During a lockout the attempt is refused without deriving a key or counting it.
            if (remainingLockoutMillis > 0L) return@withContext false
            // A missing file, too few fields, or an empty salt or hash all fail the check but are
            // not counted as attempts.
            val stored = readStoredHash() ?: return@withContext false
            // MessageDigest.isEqual is a constant-time comparison of the derived key with the
            // stored hash.
            val ok = MessageDigest.isEqual(deriveKey(secret, stored.salt), stored.hash)
            if (ok) {
                // A correct secret resets the attempt count and deadline through engageLock.
                engageLock()
            } else {
                // lockoutMillis turns the new count into a deadline; e.g. the fifth failure sets a
                // 15-second lockout.
                val newAttempts = mutableState.value.attempts + 1
                val failed = mutableState.value.copy(
                    attempts = newAttempts,
                    lockedUntil = lockoutMillis(newAttempts),
                )
                // The existing salt and hash are passed back, so a failed attempt keeps the stored
                // secret. A failed write still counts the attempt in memory, so the lockout holds.
                runCatching { writeConfig(failed, newSalt = stored.salt, newHash = stored.hash) }
                    .onFailure { mutableState.value = failed }
            }
            ok
        }

    internal suspend fun disable() {
        withContext(Dispatchers.IO) {
            // A failed delete is ignored, and the in-memory state is reset either way.
            runCatching { configFile.delete() }
            mutableState.value = LockState()
            mutableLockEngaged.value = true
        }
    }

    // The config file holds: method, salt, hash, failed attempts, lockout deadline.
    private fun readState(): LockState {
        // A missing file means nothing is configured.
        if (!configFile.exists()) return LockState()
        return runCatching {
            val parts = configFile.readText().split("\u0001")
            // An unknown or empty method name falls back to NONE, and missing or malformed
            // counters read as 0.
            val method = runCatching { LockMethod.valueOf(parts[0]) }.getOrNull() ?: LockMethod.NONE
            val attempts = parts.getOrNull(3)?.toIntOrNull() ?: 0
            val lockedUntil = parts.getOrNull(4)?.toLongOrNull() ?: 0L
            LockState(method = method, attempts = attempts, lockedUntil = lockedUntil)
        }.getOrElse { LockState() }
    }

    private fun readStoredHash(): SecretHash? =
        runCatching {
            val parts = configFile.readText().split("\u0001")
            // Fewer than four fields means no stored secret; the return leaves readStoredHash
            // directly.
            if (parts.size < 4) return null
            val salt = Base64.decode(parts[1], Base64.NO_WRAP)
            val hash = Base64.decode(parts[2], Base64.NO_WRAP)
            if (salt.isEmpty() || hash.isEmpty()) null else SecretHash(salt, hash)
        }.getOrNull()

    private fun writeConfig(state: LockState, newSalt: ByteArray? = null, newHash: ByteArray? = null) {
        lockDir.mkdirs()
        // When newSalt and newHash are null, the salt and hash already on disk are kept. Callers
        // that only change counters or the method therefore keep the secret.
        val existing = readStoredHash()
        val salt = newSalt ?: existing?.salt
        val hash = newHash ?: existing?.hash
        val line = listOf(
            state.method.name,
            salt?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: "",
            hash?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: "",
            state.attempts.toString(),
            state.lockedUntil.toString(),
        ).joinToString("\u0001")
        // Write to a temporary file first and move it into place.
        val tmp = File(lockDir, "config.new")
        runCatching {
            FileOutputStream(tmp).use { out ->
                out.write(line.toByteArray(Charsets.UTF_8))
                out.flush()
                // sync forces the bytes to storage before the rename makes them visible as the
                // config.
                out.fd.sync()
            }
            // If the rename fails, the same content is written straight into the config file
            // instead.
            if (!tmp.renameTo(configFile)) {
                configFile.writeText(line)
                tmp.delete()
            }
        }.getOrThrow()
        // Updated only after the write succeeded; a failed write is rethrown to the caller.
        mutableState.value = state
    }

    private fun lockoutMillis(attempts: Int): Long {
        // Trace: 4 attempts give 0; 5 to 7 give now plus 15 s; 8 to 11 give now plus 60 s; 12 or
        // more give now plus 5 minutes.
        if (attempts < LOCKOUT_ATTEMPTS) return 0L
        val now = System.currentTimeMillis()
        return when {
            attempts < 8 -> now + 15_000L
            attempts < 12 -> now + 60_000L
            else -> now + 5 * 60_000L
        }
    }

    companion object {
        private const val LOCKOUT_ATTEMPTS = 5
        private const val PBKDF2_ITERATIONS = 120_000
        private const val KEY_LENGTH_BITS = 256

        internal fun deriveKey(password: String, salt: ByteArray): ByteArray {
            val spec = PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_LENGTH_BITS)
            // PBKDF2 with HMAC-SHA256 and 120,000 iterations, producing a 32-byte key.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        }

        private fun minSecretLength(m: LockMethod): Int = when (m) {
            LockMethod.PIN -> 4
            LockMethod.PATTERN -> 7
            LockMethod.PASSWORD -> 4
            else -> 0
        }

        private fun describeSecretType(m: LockMethod): String = when (m) {
            LockMethod.PIN -> "digits"
            LockMethod.PATTERN -> "dots"
            else -> "characters"
        }

        /**
         * Turns a list of dot indices into one string, e.g. [1, 2, 3] becomes 1-2-3.
         */
        fun joinDots(dots: List<Int>): String = dots.joinToString("-")
    }
}
