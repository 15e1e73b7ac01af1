/*
 * Keeps a set of locked path strings and a salted password key in the lockDataStore, and publishes
 * each as a StateFlow that reads empty preferences when the data read hits an IOException. lock
 * and unlock change the set inside DataStore edit transactions. setPassword stores "salt:key".
 * verifyPassword uses the stored value's form to pick between re-deriving that key and the older
 * unsalted hex hash, then compares strings.
 */
package unnamed

import android.content.Context
import android.util.Base64
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Persists the set of locked paths and password hash.
 */
class LockRepository(context: Context) {

    companion object {
        private val lockedPathsKey = stringSetPreferencesKey("locked_paths")
        private val passwordHashKey = stringPreferencesKey("lock_password_hash")
    }

    private val dataStore = context.applicationContext.lockDataStore
    /**
     * Runs the eager collections behind both StateFlows; the SupervisorJob keeps one failed
     * collection from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Collection starts at construction, so readers see an empty set until the first DataStore
     * read arrives.
     */
    val lockedPaths: StateFlow<Set<String>> = dataStore.data
        .catch { if (it is IOException) emit(emptyPreferences()) else throw it }
        .map { prefs -> prefs[lockedPathsKey] ?: emptySet() }
        .stateIn(scope, SharingStarted.Eagerly, emptySet())

    /**
     * True only when the stored value is non-null and not blank.
     */
    val hasPassword: StateFlow<Boolean> = dataStore.data
        .catch { if (it is IOException) emit(emptyPreferences()) else throw it }
        .map { prefs -> !prefs[passwordHashKey].isNullOrBlank() }
        .stateIn(scope, SharingStarted.Eagerly, false)

    suspend fun lock(paths: Collection<String>) {
        dataStore.edit { prefs ->
            val current = prefs[lockedPathsKey]?.toMutableSet() ?: mutableSetOf()
            // This is a set union, so locking a path that is already locked still leaves one
            // entry.
            current += paths
            prefs[lockedPathsKey] = current
        }
    }

    suspend fun unlock(path: String) {
        dataStore.edit { prefs ->
            val current = prefs[lockedPathsKey]?.toMutableSet() ?: mutableSetOf()
            // Unlocking a path that isn't in the set writes back the same set.
            current -= path
            prefs[lockedPathsKey] = current
        }
    }

    suspend fun setPassword(password: String) {
        // Each password gets a fresh random salt, stored in front of the key as "salt:key".
        val salt = Base64.encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
        dataStore.edit { prefs ->
            prefs[passwordHashKey] = salt + ":" + deriveKey(password, salt)
        }
    }

    suspend fun verifyPassword(password: String): Boolean {
        val storedHash = dataStore.data.first()[passwordHashKey]
        // A value without a salt is an older single SHA-256 hash, which still verifies.
        val salt = storedHash?.substringBefore(':', "").orEmpty()
        val expected = if (salt.isEmpty()) hashPassword(password) else salt + ":" + deriveKey(password, salt)
        // A missing or blank stored value never verifies.
        return !storedHash.isNullOrBlank() && storedHash == expected
    }

    // The app lock's PBKDF2 key over the Base64 [salt], in Base64.
    private fun deriveKey(password: String, salt: String): String = Base64.encodeToString(
        AppLockRepository.deriveKey(password, Base64.decode(salt, Base64.NO_WRAP)), Base64.NO_WRAP)

    private fun hashPassword(password: String): String {
        val salt = "fylo::"
        val input = salt + password
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the result is 64 characters long.
        return hash.joinToString("") { "%02x".format(it) }
    }
}
