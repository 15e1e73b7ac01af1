/*
 * Keeps a Dropbox sign-in in a preferences DataStore and mirrors it into a StateFlow for
 * observers. At construction, a background read marks the state connected when a refresh token is
 * stored. A redirect URI goes to completeAuthorization, which reads the stored PKCE verifier and
 * trades the code through exchange and requestToken. It then stores the tokens and expiry and
 * calls refreshAccount to load the account name and email. requireAccessToken hands out the cached
 * access token or renews it under the mutex; refresh failures there are thrown, while the other
 * paths put errors on the state.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Owns Dropbox OAuth: the PKCE authorization, the stored refresh/access tokens,
 * who is signed in, and the live copy of that state the UI watches.
 *
 * Tokens are read fresh from the store and renewed here through [requireAccessToken].
 */
internal class DropboxRepository(
    context: Context,
    private val api: DropboxApi,
) {
    private val appContext = context.applicationContext
    private val dataStore = appContext.dropboxStore
    /**
     * SupervisorJob keeps a failed child from cancelling the scope; here only the init read runs
     * in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    /**
     * A blank key makes the initial state report configured = false.
     */
    private val appKey = appContext.getString(R.string.dropbox_app_key).trim()
    private val redirectUri = appContext.getString(R.string.dropbox_redirect_uri).trim()

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val uiState = MutableStateFlow(DropboxState(configured = appKey.isNotBlank()))
    val uiStateFlow: StateFlow<DropboxState> = uiState.asStateFlow()

    init {
        scope.launch {
            // If the store cannot be read, the state stays at its initial, unconnected value.
            val prefs = runCatching { dataStore.data.first() }.getOrNull() ?: return@launch
            // Being connected rests on the refresh token, not the access token, since an access
            // token can always be renewed from it.
            if (!prefs[refreshTokenKey].isNullOrBlank()) {
                uiState.update { state ->
                    state.copy(
                        connected = true,
                        accountName = prefs[accountNameKey],
                        accountEmail = prefs[accountEmailKey],
                    )
                }
            }
        }
    }

    /** Completes the OAuth exchange from the redirect intent, or leaves the flow alone.
     *  Returns true when [uri] was ours to handle. */
    suspend fun completeAuthorization(uri: Uri): Boolean {
        if (!uri.toString().startsWith(redirectUri.substringBefore("://"))) return false
        uri.getQueryParameter("error")?.let { error ->
            uiState.update { state ->
                state.copy(
                    isConnecting = false,
                    // "access_denied" leaves no error message.
                    error = if (error == "access_denied") null else "Dropbox sign-in failed: $error",
                )
            }
            return true
        }
        val code = uri.getQueryParameter("code")
        if (code.isNullOrBlank()) {
            uiState.update { it.copy(isConnecting = false, error = "Dropbox did not return a sign-in code.") }
            return true
        }
        // A failed store read counts the same as a missing verifier.
        val verifier = runCatching { dataStore.data.first()[pkceVerifierKey] }.getOrNull()
        if (verifier.isNullOrBlank()) {
            uiState.update { it.copy(isConnecting = false, error = "That sign-in expired. Tap Connect and try again.") }
            return true
        }
        // On success, isConnecting is cleared inside refreshAccount rather than here.
        exchange(code, verifier).onSuccess { refreshAccount() }
            .onFailure { error -> uiState.update { it.copy(isConnecting = false, error = error.message) } }
        // Removed after both success and failure, so each stored verifier serves one exchange; the
        // earlier returns leave it in place.
        dataStore.edit { it.remove(pkceVerifierKey) }
        return true
    }

    /**
     * Network, HTTP and JSON errors from requestToken all become a failed Result here.
     */
    private suspend fun exchange(code: String, verifier: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val json = requestToken(
                FormBody.Builder()
                    .add("grant_type", "authorization_code")
                    .add("code", code)
                    .add("code_verifier", verifier)
                    .add("client_id", appKey)
                    .add("redirect_uri", redirectUri)
                    .build(),
            )
            val accessToken = json.optString("access_token").takeIf { it.isNotBlank() }
                ?: throw IOException("Dropbox returned no access token.")
            // The refresh token is optional; when absent, any refresh token already stored is
            // kept.
            val refreshToken = json.optString("refresh_token").takeIf { it.isNotBlank() }
            dataStore.edit {
                it[accessTokenKey] = accessToken
                refreshToken?.let { value -> it[refreshTokenKey] = value }
                it[expiresAtKey] = parseExpiry(json)
            }
            Unit
        }
    }

    /**
     * expires_in is in seconds and defaults to 14,400 (four hours); expires_in 3600 gives now +
     * 3,600,000 ms.
     */
    private fun parseExpiry(json: JSONObject): Long =
        System.currentTimeMillis() + json.optLong("expires_in", 4 * 60 * 60) * 1000L

    private fun requestToken(form: FormBody): JSONObject {
        val request = Request.Builder().url("${api.apiBaseUrl}/oauth2/token").post(form).build()
        // execute() blocks the thread, which is why both callers switch to Dispatchers.IO; use
        // closes the response.
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // An error body that is not JSON yields null here, and the HTTP status message is
                // used instead.
                val dropboxError = runCatching { JSONObject(body).optString("error_description") }.getOrNull()
                throw IOException(
                    if (dropboxError.isNullOrBlank()) {
                        "Dropbox sign-in failed (${response.message})."
                    } else {
                        "Dropbox sign-in failed: $dropboxError"
                    },
                )
            }
            // A success body that is not JSON throws here, and the callers' runCatching catches
            // it.
            return JSONObject(body)
        }
    }

    /**
     * Only the access token and expiry are rewritten; the stored refresh token stays as it is.
     */
    private suspend fun refreshAccessToken(refreshToken: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val json = requestToken(
                FormBody.Builder()
                    .add("grant_type", "refresh_token")
                    .add("refresh_token", refreshToken)
                    .add("client_id", appKey)
                    .build(),
            )
            val access = json.optString("access_token").takeIf { it.isNotBlank() }
                ?: throw IOException("Dropbox would not renew the sign-in. Connect again.")
            dataStore.edit {
                it[accessTokenKey] = access
                it[expiresAtKey] = parseExpiry(json)
            }
            access
        }
    }

    suspend fun refreshAccount() {
        // A missing connection or a failed renewal only ends the connecting state; no error text
        // is set.
        val token = runCatching { requireAccessToken() }.getOrNull()
        if (token == null) {
            uiState.update { it.copy(isConnecting = false) }
            return
        }
        // The fetched name and email are saved so the init read can restore them on the next
        // launch.
        api.fetchAccountInfo(token).onSuccess { (name, email) ->
            dataStore.edit {
                it[accountNameKey] = name
                it[accountEmailKey] = email
            }
            uiState.update {
                it.copy(
                    connected = true,
                    isConnecting = false,
                    error = null,
                    accountName = name,
                    accountEmail = email,
                )
            }
        }.onFailure { error ->
            uiState.update { it.copy(isConnecting = false, error = error.message) }
        }
    }

    /** A valid access token, renewing it when the stored one is missing or within a minute of expiry.
     *  The mutex keeps concurrent callers from refreshing at the same time. */
    suspend fun requireAccessToken(): String = mutex.withLock {
        val prefs = dataStore.data.first()
        val existing = prefs[accessTokenKey]
        // A missing expiry of 0 forces a renewal whenever a refresh token exists.
        val expiresAt = prefs[expiresAtKey] ?: 0L
        // The token is reused only while more than 60 s remain: with expiresAt 1,000,000, a call
        // at 940,000 renews.
        if (!existing.isNullOrBlank() && System.currentTimeMillis() < expiresAt - 60_000L) {
            return@withLock existing
        }
        // With no refresh token this throws; otherwise getOrThrow rethrows any renewal failure to
        // the caller.
        val refreshToken = prefs[refreshTokenKey]
            ?: throw IllegalStateException("Dropbox is not connected.")
        refreshAccessToken(refreshToken).getOrThrow()
    }

    /**
     * The same keys are read at startup and written by the exchange, refresh and account paths, so
     * changing one orphans data already stored.
     */
    companion object {
        val accessTokenKey = stringPreferencesKey("access_token")
        val refreshTokenKey = stringPreferencesKey("refresh_token")
        val expiresAtKey = longPreferencesKey("expires_at")
        val pkceVerifierKey = stringPreferencesKey("pkce_verifier")
        val accountNameKey = stringPreferencesKey("account_name")
        val accountEmailKey = stringPreferencesKey("account_email")
    }
}
