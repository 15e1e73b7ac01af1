/*
 * Manages a Google Drive connection limited to the drive.file scope, using the Play services
 * authorization client and publishing progress as a DriveState flow. On construction, a background
 * coroutine checks Play services and the app's signing certificate once. It then silently restores
 * an earlier grant if the "ever_connected" preference is set. beginAuthorization starts consent;
 * when a screen is needed, the caller launches the PendingIntent and hands the returned Intent to
 * processAuthorizationResult, and verifyConnection's live Drive call then marks the state
 * AUTHORIZED. The token lives only in memory, while the preference records that a grant existed so
 * disconnect and account changes know whether to revoke.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.RevokeAccessRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GoogleDriveRepository(context: Context) {
    private val appContext: Context = context.applicationContext
    /**
     * Lazy, so the Play services client is created on first use rather than in the constructor.
     */
    private val authClient by lazy { createAuthClient() }
    /**
     * The same scope list is used for every authorize and revoke request, so a revoke releases
     * exactly what was requested.
     */
    private val scopes = listOf(Scope("https://www.googleapis.com/auth/drive.file"))
    /**
     * initialState reads a string resource, so this needs appContext, which is declared above it.
     */
    private val mutableState = MutableStateFlow(initialState())
    val state: StateFlow<DriveState> = mutableState.asStateFlow()
    /**
     * Lazy, so the preferences file is opened on first use; it holds only the "ever_connected"
     * boolean.
     */
    private val connectionPrefs by lazy {
        appContext.getSharedPreferences("google_drive_connection", Context.MODE_PRIVATE)
    }
    /**
     * With SupervisorJob, a failure in one launched coroutine does not cancel the scope, so later
     * beginAuthorization calls still run.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Together with probed, this makes a double-checked flag: the volatile read gives a lock-free
     * fast path, and the mutex lets only one coroutine run the probe.
     */
    private val mutex = Mutex()
    @Volatile private var probed = false

    /**
     * Volatile because it is written both from Task listeners and from coroutines on
     * Dispatchers.Default.
     */
    @Volatile private var accessToken: String? = null

    val hasAccessToken: Boolean get() = accessToken != null

    /**
     * The probe must finish before restore, because restore returns early while
     * playServicesAvailable is still false.
     */
    init {
        scope.launch {
            probeReadiness()
            restore()
        }
    }

    private val scopeUris = listOf("https://www.googleapis.com/auth/drive.file")

    /**
     * Callbacks are invoked on the main thread. When freshConnection is true, any earlier grant is
     * revoked first, so the new request does not reuse it.
     */
    fun beginAuthorization(
        onResolution: (PendingIntent) -> Unit,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit,
        freshConnection: Boolean,
    ) {
        scope.launch {
            // If the init coroutine is still probing, this suspends on the mutex until it
            // finishes, so the availability check below sees real probe results.
            probeReadiness()
            if (!mutableState.value.playServicesAvailable) {
                val error = IllegalStateException(
                    "Google Play services is unavailable or needs an update on this device."
                )
                setError(error.message.orEmpty())
                withContext(Dispatchers.Main) { onError(error) }
                return@launch
            }
            if (freshConnection) releaseGrantForAccountChange()
            // doAuthorize starts the Task on Main, and its listeners call the callbacks from
            // there.
            withContext(Dispatchers.Main) {
                doAuthorize(
                    onResolution = { onResolution(it) },
                    onSuccess = { onSuccess() },
                    onError = { onError(it) },
                )
            }
        }
    }

    /**
     * Only the in-memory token is dropped; the ever_connected preference is left as it was.
     */
    fun cancelAuthorization() {
        accessToken = null
        mutableState.value = currentState("Authorization cancelled")
    }

    /**
     * Builds a reset state without writing it. The status depends on the probe: before the probe
     * completes, playServicesAvailable is false, so the result is NEEDS_CLOUD_CONFIGURATION.
     */
    fun currentState(message: String): DriveState {
        val state = mutableState.value
        return state.copy(
            status = if (state.playServicesAvailable && state.signingSha1 != null) {
                DriveConnectionStatus.READY_TO_AUTHORIZE
            } else {
                DriveConnectionStatus.NEEDS_CLOUD_CONFIGURATION
            },
            isBusy = false,
            connectedAt = null,
            message = message,
        )
    }

    /**
     * A null Intent, a CANCELED ApiException, or a missing or blank token all count as Cancelled.
     * Any other error puts the state into ERROR. On success, the status stays READY_TO_AUTHORIZE
     * with isBusy true, because only markConnected sets AUTHORIZED.
     */
    fun processAuthorizationResult(data: Intent?): AuthorizationOutcome {
        if (data == null) {
            cancelAuthorization()
            return AuthorizationOutcome.Cancelled
        }
        // runCatching and getOrElse are inline, so the returns inside the lambda exit
        // processAuthorizationResult itself.
        val result = runCatching { authClient.getAuthorizationResultFromIntent(data) }.getOrElse { error ->
            if (isCancellation(error)) {
                cancelAuthorization()
                return AuthorizationOutcome.Cancelled
            }
            val message = describeError(error)
            setError(message)
            return AuthorizationOutcome.Failed(message)
        }
        val token = result.accessToken?.takeIf { it.isNotBlank() }
            ?: run {
                cancelAuthorization()
                return AuthorizationOutcome.Cancelled
            }
        accessToken = token
        mutableState.value = mutableState.value.copy(
            status = DriveConnectionStatus.READY_TO_AUTHORIZE,
            isBusy = true,
            message = "Access granted; verifying Drive…",
        )
        return AuthorizationOutcome.Granted
    }

    /**
     * Local state is always cleared and onComplete always gets success. The message only tells
     * whether the server-side revoke was confirmed ("Disconnected") or not ("Disconnected on this
     * device").
     */
    fun disconnect(onComplete: (Result<Unit>) -> Unit) {
        mutableState.value = mutableState.value.copy(isBusy = true, message = "Disconnecting…")
        var completed = false
        // The completed flag makes sure onComplete runs at most once, even if a listener fires
        // after a registration step has already failed.
        fun finish(message: String) {
            if (completed) return
            completed = true
            accessToken = null
            setEverConnected(false)
            mutableState.value = currentState(message)
            onComplete(Result.success(Unit))
        }
        // Never revoked anything and no live token → nothing to tear down.
        if (accessToken == null && !wasEverConnected()) {
            finish("Disconnected")
            return
        }
        // revokeAccess can throw synchronously, and adding listeners can also throw; both paths
        // fall back to a local-only disconnect.
        val request = RevokeAccessRequest.builder().setScopes(scopes).build()
        val revoked = runCatching {
            authClient.revokeAccess(request)
        }
        if (revoked.isSuccess) {
            runCatching {
                revoked.getOrThrow()
                    .addOnSuccessListener { finish("Disconnected") }
                    .addOnFailureListener { finish("Disconnected on this device") }
                    .addOnCanceledListener { finish("Disconnected on this device") }
            }.onFailure {
                finish("Disconnected on this device")
            }
        } else {
            finish("Disconnected on this device")
        }
    }

    /**
     * Only the in-memory token is cleared, so the next requireAccessToken call asks Play services
     * silently again.
     */
    fun clearAccessToken() {
        accessToken = null
    }

    fun snapshot(): DriveState = mutableState.value

    /**
     * clientIdConfigured is true only when the named string resource exists and is non-blank after
     * trimming.
     */
    private fun initialState(): DriveState = DriveState(
        playServicesAvailable = false,
        oauthProbeCompleted = false,
        clientIdConfigured = !readStringResource("google_drive_oauth_client_id").isNullOrBlank(),
        packageName = appContext.packageName,
        signingSha1 = null,
        status = DriveConnectionStatus.NEEDS_CLOUD_CONFIGURATION,
        message = "",
    )

    /**
     * Runs at most once per instance. The Play services check and the certificate hash both run on
     * Dispatchers.Default while the mutex is held.
     */
    private suspend fun probeReadiness() {
        if (probed) return
        mutex.withLock {
            if (probed) return
            val available = withContext(Dispatchers.Default) { isPlayServicesAvailable() }
            val sha1 = withContext(Dispatchers.Default) { readSigningSha1() }
            val ready = available && sha1 != null
            probed = true
            // If an authorization or restore has already set AUTHORIZED or isBusy, the probe
            // results are stored but the status and message are kept. For example, "Waiting for
            // Google authorization…" is not replaced by "Ready to connect".
            mutableState.update { state ->
                val alreadyDecided = state.status == DriveConnectionStatus.AUTHORIZED || state.isBusy
                state.copy(
                    playServicesAvailable = available,
                    oauthProbeCompleted = true,
                    signingSha1 = sha1,
                    status = if (alreadyDecided) state.status else if (ready) {
                        DriveConnectionStatus.READY_TO_AUTHORIZE
                    } else {
                        DriveConnectionStatus.NEEDS_CLOUD_CONFIGURATION
                    },
                    message = if (alreadyDecided) state.message
                    else if (!available) "Google Play services is unavailable or needs an update."
                    else if (sha1 == null) "Direct Drive connection is temporarily unavailable. You can still choose a Drive folder."
                    else "Ready to connect",
                )
            }
        }
    }

    /**
     * Any exception from the availability check counts as unavailable.
     */
    private fun isPlayServicesAvailable(): Boolean = runCatching {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS
    }.getOrDefault(false)

    /**
     * On API 28 and above, the first signer is taken from signingInfo; older versions use the
     * deprecated signatures array. The `?: return null` exits the whole function with null.
     */
    private fun readSigningSha1(): String? = runCatching {
        val packageInfo = appContext.packageManager.getPackageInfo(
            appContext.packageName,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES,
        )
        val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo?.apkContentsSigners?.firstOrNull()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures?.firstOrNull()
        } ?: return null
        // Each byte becomes two uppercase hex digits joined by colons, so bytes 0x0A and 0xFF give
        // "0A:FF". Masking with 0xff turns the signed byte -1 into 255, which formats as "FF"
        // instead of "FFFFFFFF".
        MessageDigest.getInstance("SHA-1").digest(signature.toByteArray()).joinToString(":") { "%02X".format(it.toInt() and 0xff) }
    }.getOrNull()

    /**
     * The lookup happens at runtime by name, so a missing resource yields id 0 and null instead of
     * a build error. A value that is blank after trimming also yields null.
     */
    private fun readStringResource(name: String): String? {
        val id = appContext.resources.getIdentifier(
            name,
            "string",
            appContext.packageName
        )
        if (id == 0) return null
        return runCatching { appContext.getString(id).trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    private fun createAuthClient(): AuthorizationClient = Identity.getAuthorizationClient(appContext)

    /**
     * authorize succeeds in two ways. hasResolution means a consent screen is needed, so the
     * PendingIntent goes to the caller with isBusy false; otherwise the grant already holds and
     * the token is taken directly.
     */
    private fun doAuthorize(
        onResolution: (PendingIntent) -> Unit,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        mutableState.value = mutableState.value.copy(
            status = DriveConnectionStatus.READY_TO_AUTHORIZE,
            isBusy = true,
            message = "Waiting for Google authorization…",
        )
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(scopes)
            .build()

        authClient.authorize(request)
            .addOnSuccessListener { result ->
                val pendingIntent = result.pendingIntent
                if (result.hasResolution() && pendingIntent != null) {
                    mutableState.value = mutableState.value.copy(
                        isBusy = false,
                        message = "Consent is required",
                    )
                    onResolution(pendingIntent)
                } else {
                    handleAuthorizationSuccess(result).fold(
                        onSuccess = { onSuccess() },
                        onFailure = { onError(it) },
                    )
                }
            }
            .addOnFailureListener { error ->
                setError(describeError(error))
                onError(error)
            }
    }

    /**
     * A missing or blank token becomes a failure that sets ERROR. On success, the state is left
     * busy, waiting for verification.
     */
    private fun handleAuthorizationSuccess(
        result: AuthorizationResult,
    ): kotlin.Result<Unit> = runCatching {
        val token = result.accessToken?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Google did not return a Drive access token.")
        accessToken = token
        mutableState.value = mutableState.value.copy(
            status = DriveConnectionStatus.READY_TO_AUTHORIZE,
            isBusy = true,
            message = "Access granted; verifying Drive…",
        )
    }.onFailure { error ->
        setError(describeError(error))
    }

    /**
     * Errors that are not an ApiException have a null statusCode and fall into the generic
     * message.
     */
    fun describeError(error: Throwable): String {
        val statusCode = (error as? ApiException)?.statusCode
        return when (statusCode) {
            CommonStatusCodes.DEVELOPER_ERROR -> "Google hasn't approved this build of Fylo for Drive access. Choose Drive folder still works. To fix it, register this app's package and the signing certificate shown on this screen as an Android OAuth client."
            CommonStatusCodes.SIGN_IN_REQUIRED -> "Sign in to a Google account on this device, then try again."
            CommonStatusCodes.NETWORK_ERROR,
            CommonStatusCodes.TIMEOUT,
            -> "Google Drive couldn't connect. Check the connection and retry."

            CommonStatusCodes.CANCELED -> "Google Drive connection was cancelled."
            CommonStatusCodes.INTERNAL_ERROR -> "Google Play services couldn't complete the connection. Update it and retry."
            else -> "Google Drive couldn't connect right now. Use Choose Drive folder or try again later."
        }
    }

    fun isCancellation(error: Throwable): Boolean = (error as? ApiException)?.statusCode == CommonStatusCodes.CANCELED

    /**
     * Local state is cleared before any revoke, so a failed revoke still leaves nothing behind.
     * Revocation is attempted only if a token or the preference showed a grant.
     */
    private suspend fun releaseGrantForAccountChange() {
        val hadRealGrant = accessToken != null || wasEverConnected()
        accessToken = null
        setEverConnected(false)
        if (!hadRealGrant) return
        runCatching {
            val request = RevokeAccessRequest.builder().setScopes(scopes).build()
            // Success, failure and cancellation all resume normally, so a failed revoke never
            // stops the new authorization. The isActive check avoids resuming a continuation that
            // was already cancelled.
            suspendCancellableCoroutine<Unit> { continuation ->
                authClient.revokeAccess(request)
                    .addOnSuccessListener { if (continuation.isActive) continuation.resume(Unit) }
                    .addOnFailureListener { if (continuation.isActive) continuation.resume(Unit) }
                    .addOnCanceledListener { if (continuation.isActive) continuation.resume(Unit) }
            }
        }
    }

    /**
     * Returns the cached token if there is one; otherwise it authorizes silently. It throws
     * instead of showing UI when consent is needed, and an authorize failure is rethrown to the
     * caller.
     */
    suspend fun requireAccessToken(): String {
        accessToken?.let { return it }
        val request = AuthorizationRequest.builder().setRequestedScopes(scopes).build()
        val result = suspendCancellableCoroutine<AuthorizationResult> { continuation ->
            authClient.authorize(request)
                .addOnSuccessListener { continuation.resume(it) }
                .addOnFailureListener { continuation.resumeWithException(it) }
        }
        if (result.hasResolution()) {
            // error() throws IllegalStateException with this message.
            error("Connect Google Drive first.")
        }
        val token = result.accessToken?.takeIf { it.isNotBlank() }
        if (token != null) {
            accessToken = token
            markConnected()
            return token
        }
        error("Google didn't return a Drive access token.")
    }

    // Silent restore of an earlier grant: if it still holds, authorize returns a
    // token without any consent screen.
    private suspend fun restore() {
        if (!wasEverConnected()) return
        if (accessToken != null) return
        // This depends on the init order, where probeReadiness has already run.
        if (!mutableState.value.playServicesAvailable) return
        val request = AuthorizationRequest.builder().setRequestedScopes(scopes).build()
        val result = runCatching {
            suspendCancellableCoroutine<AuthorizationResult> { continuation ->
                authClient.authorize(request)
                    .addOnSuccessListener { continuation.resume(it) }
                    .addOnFailureListener { continuation.resumeWithException(it) }
            }
        }
        result.onSuccess { grant ->
            when {
                // A grant that now needs consent no longer holds silently, so the flag is cleared
                // and disconnect will skip revoking. An authorize failure changes nothing, so the
                // next launch tries again.
                grant.hasResolution() -> setEverConnected(false)
                grant.accessToken.orEmpty().isNotBlank() -> {
                    accessToken = grant.accessToken
                    markConnected()
                }
            }
        }
    }

    /**
     * Sets the preference so the next construction tries restore, and stamps connectedAt with
     * wall-clock milliseconds.
     */
    private fun markConnected() {
        setEverConnected(true)
        mutableState.update { it.copy(status = DriveConnectionStatus.AUTHORIZED, isBusy = false, connectedAt = System.currentTimeMillis(), message = "Connected with drive.file access") }
    }

    /**
     * A preferences read failure counts as never connected.
     */
    private fun wasEverConnected(): Boolean = runCatching {
        connectionPrefs.getBoolean("ever_connected", false)
    }.getOrDefault(false)

    /**
     * apply() writes asynchronously, and any exception is swallowed.
     */
    private fun setEverConnected(value: Boolean) {
        runCatching { connectionPrefs.edit().putBoolean("ever_connected", value).apply() }
    }

    private fun setError(message: String) {
        mutableState.value = mutableState.value.copy(status = DriveConnectionStatus.ERROR, isBusy = false, message = message)
    }

    /**
     * Makes a minimal Drive list call, with at most one file and ids only, as proof that the token
     * works. Either branch of onFailure, or markConnected on success, clears isBusy; the finally
     * block covers exits where none of these ran.
     */
    suspend fun verifyConnection(): Result<Unit> {
        mutableState.value = mutableState.value.copy(isBusy = true, message = "Verifying Drive access…")
        try {
            return withContext(Dispatchers.Default) {
                runCatching {
                    val token = accessToken ?: throw IllegalStateException("Authorize Google Drive first.")
                    // Connect and read timeouts are 15 seconds each. The request is actually sent
                    // when responseCode is first read.
                    val connection = (URL("https://www.googleapis.com/drive/v3/files?pageSize=1&spaces=drive&fields=files(id)").openConnection() as HttpsURLConnection).apply {
                        requestMethod = "GET"; connectTimeout = 15_000; readTimeout = 15_000
                        setRequestProperty("Authorization", "Bearer $token"); setRequestProperty("Accept", "application/json")
                    }
                    try {
                        val statusCode = connection.responseCode
                        // A 401 clears the token, which onFailure uses to pick the expired-reset
                        // state. A 403 keeps the token, so the state becomes ERROR with the 403
                        // message.
                        if (statusCode !in 200..299) {
                            if (statusCode == 401) accessToken = null
                            throw IOException(
                                when (statusCode) {
                                    401 -> "Google Drive access expired. Connect again."
                                    403 -> "Drive access is temporarily unavailable. Try again later or choose a folder through Android."
                                    else -> "Google Drive couldn't verify the connection right now."
                                }
                            )
                        }
                        // Reads the body until end of stream before the connection is closed.
                        connection.inputStream.use { input ->
                            val buffer = ByteArray(512)
                            while (input.read(buffer) >= 0) {
                                // Read only enough to confirm that Drive accepts the granted access.
                            }
                        }
                    } finally { connection.disconnect() }
                    markConnected()
                }.onFailure {
                    // The token is null here either because none existed or because of a 401.
                    // Either way, the preference is cleared so restore and disconnect treat the
                    // grant as gone.
                    if (accessToken == null) {
                        setEverConnected(false)
                        mutableState.value = currentState("Authorization expired; connect again")
                    } else {
                        setError(it.message ?: "Couldn't verify Google Drive access")
                    }
                }
            }
        } finally {
            if (mutableState.value.isBusy) mutableState.value = mutableState.value.copy(isBusy = false)
        }
    }
}
