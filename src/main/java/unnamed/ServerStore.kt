/*
 * Keeps the saved network servers as one JSON array string in app-private preferences, mirrored in
 * a StateFlow that the screens collect. Every write rebuilds the whole array, encrypting each
 * password with AES-GCM under a Keystore key. It commits synchronously and only then publishes the
 * new list, so a failed write leaves both the preferences and the flow unchanged. Reading happens
 * once, at construction, and it tolerates bad entries and lost keys.
 */
package unnamed

import android.content.Context
import android.util.Base64
import com.elmedor.fylofilemanager.data.vault.VaultCipher
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved network servers, kept in app-private preferences with each password encrypted under a
 * Keystore key; the network screens read [servers].
 */
class ServerStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("fylo_network_servers", Context.MODE_PRIVATE)
    /**
     * load runs on the constructing thread, so creating the store reads preferences and decrypts
     * every password synchronously.
     */
    private val state = MutableStateFlow(load())
    val servers: StateFlow<List<ServerConnection>> = state.asStateFlow()

    /**
     * Reads the in-memory list, so it reflects the last successful write without touching
     * preferences.
     */
    fun find(id: String): ServerConnection? = state.value.firstOrNull { it.id == id }

    /** Adds the connection, or replaces the saved one with the same id. */
    @Synchronized
    fun saveConnection(connection: ServerConnection): Result<ServerConnection> = runCatching {
        // Drops any entry with the same id and appends the new one, so an edited server moves to
        // the end of the list.
        val next = state.value.filterNot { it.id == connection.id } + connection
        persist(next)
        connection
    }

    /**
     * Both writers lock the instance, so two writes can't start from the same old list and lose
     * one change.
     */
    @Synchronized
    fun remove(id: String) {
        persist(state.value.filterNot { it.id == id })
    }

    private fun persist(list: List<ServerConnection>) {
        val json = JSONArray()
        list.forEach { c ->
            json.put(
                JSONObject()
                    .put("id", c.id).put("name", c.name).put("type", c.type.name).put("host", c.host).put("port", c.port)
                    .put("username", c.username).put("sealedPassword", seal(c.password)).put("share", c.share)
                    .put("rootPath", c.rootPath).put("basePath", c.basePath).put("secure", c.secure),
            )
        }
        // commit returns false when the write fails. check then throws: saveConnection's
        // runCatching turns that into a failed Result, remove lets it reach its caller, and the
        // line below never runs.
        check(prefs.edit().putString(KEY, json.toString()).commit()) { "Couldn't securely save the connection." }
        state.value = list
    }

    /**
     * There are two layers of catching: a corrupt array yields an empty list, while a bad entry
     * (missing id, unknown type) is dropped and the rest still load.
     */
    private fun load(): List<ServerConnection> = runCatching {
        val json = JSONArray(prefs.getString(KEY, "[]"))
        (0 until json.length()).mapNotNull { i -> runCatching {
            val o = json.getJSONObject(i)
            ServerConnection(
                id = o.getString("id"),
                name = o.optString("name"),
                type = NetworkType.valueOf(o.getString("type")),
                host = o.getString("host"),
                port = o.getInt("port"),
                username = o.optString("username"),
                // A password whose key is gone (a backup restored elsewhere) reads back empty; connections
                // saved before passwords were encrypted keep them in "password".
                password = o.optString("sealedPassword").takeIf { it.isNotEmpty() }
                    ?.let { runCatching { unseal(it) }.getOrDefault("") } ?: o.optString("password"),
                share = o.optString("share"),
                rootPath = o.optString("rootPath"),
                basePath = o.optString("basePath"),
                secure = o.optBoolean("secure"),
            )
        }.getOrNull() }
    }.getOrDefault(emptyList())

    private fun seal(password: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key()) }
        // The cipher picks a fresh IV on every call; it is stored in front of the ciphertext and
        // GCM tag so that unseal can recover it.
        return Base64.encodeToString(cipher.iv + cipher.doFinal(password.toByteArray()), Base64.NO_WRAP)
    }

    private fun unseal(sealed: String): String {
        val bytes = Base64.decode(sealed, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first 12 bytes are the IV and a 128-bit tag ends the data. A wrong key or altered
        // bytes make doFinal throw, which load turns into an empty password.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }

    private fun key() = VaultCipher().getOrCreateKey(KEY_ALIAS, randomizedEncryption = true)

    private companion object {
        const val KEY = "servers"
        const val KEY_ALIAS = "fylo_network_servers"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
