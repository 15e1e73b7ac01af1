/*
 * Runs a local HTTP server that lets a PC on the same network browse and manage the phone's
 * storage, and only while the isPro flag is true. PcServerManager holds at most one PcHttpServer
 * and publishes its status, transfer list and share settings as StateFlows; the settings are also
 * saved in SharedPreferences. startServer and stopServer both lock on the manager, and a coroutine
 * watching isPro stops the server when the flag becomes false. The server calls back into the
 * manager to read the current settings, report transfer progress and announce received files, each
 * of which posts a notification.
 */
package com.elmedor.fylofilemanager.data.pcserver

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.PcHttpServer
import unnamed.PcServerState
import unnamed.PcShareSettings
import unnamed.PcTransferProgress
import unnamed.PcTransferState

class PcServerManager(
    private val context: Context,
    private val isPro: StateFlow<Boolean>,
    private val deleteHandler: suspend (java.io.File) -> Boolean,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val prefs = context.getSharedPreferences("fylo_pc_share_settings", Context.MODE_PRIVATE)
    /**
     * Must stay below prefs, because loadSettings reads prefs while the object is being built.
     */
    private val mutableSettings = MutableStateFlow(loadSettings())
    val settings: StateFlow<PcShareSettings> = mutableSettings.asStateFlow()
    private val mutableState = MutableStateFlow(PcServerState())
    val state: StateFlow<PcServerState> = mutableState.asStateFlow()
    private var server: PcHttpServer? = null

    init {
        // A StateFlow emits its current value first, so a manager created without Pro calls
        // stopServer at once, which only resets the state.
        scope.launch {
            isPro.collect { pro ->
                if (!pro) stopServer()
            }
        }
    }

    fun startServer() {
        synchronized(this) {
            if (!isPro.value) {
                stopServer()
                mutableState.value = PcServerState(error = "Fylo Pro is required to start Manage on PC.")
                return
            }
            // The whole method holds the lock, so starting mainly tells state observers that a
            // start is underway; a second call while running or starting returns here.
            if (mutableState.value.running || mutableState.value.starting) return
            mutableState.update { it.copy(starting = true, error = null) }
            val ip = localIpv4()
            if (ip == null) {
                // This replaces the state as a whole, which also clears the starting flag set
                // above.
                mutableState.value = PcServerState(
                    error = "No Wi-Fi connection found. Connect the phone and PC to the same Wi-Fi.",
                )
                return
            }
            // Access token appended to the URL the PC opens.
            val token = UUID.randomUUID().toString().replace("-", "")
            // Environment.getExternalStorageDirectory returns a platform type, so the elvis
            // operator covers a null result by serving the app's private files directory.
            val root = Environment.getExternalStorageDirectory() ?: context.filesDir
            // If every candidate port is busy, findFreePort still returns 8080, so
            // startServer(port) may throw and end in the catch below.
            val port = findFreePort(intArrayOf(8080, 8181, 8888, 9090))
            try {
                // Settings are passed as a lambda, so changes made through saveConfig reach a
                // running server without a restart.
                val newServer = PcHttpServer(
                    context,
                    root,
                    ip,
                    token,
                    { mutableSettings.value },
                    { name, from -> onFileReceived(name, from) },
                    ::updateTransfer,
                    deleteHandler,
                )
                newServer.startServer(port)
                server = newServer
                // Pro may have been revoked while the server was starting.
                if (!isPro.value) {
                    // JVM monitors are reentrant, so calling stopServer while this thread already
                    // holds the lock does not deadlock.
                    stopServer()
                    mutableState.value = PcServerState(error = "Fylo Pro is required to start Manage on PC.")
                    return
                }
                mutableState.value = PcServerState(
                    running = true,
                    url = "http://$ip:$port/?k=$token",
                    port = port,
                )
                PcServerService.start(context)
            } catch (e: Exception) {
                // Stops whatever server is currently stored and reports the exception message, or
                // a generic message if it has none.
                runCatching { server?.stopServer() }
                server = null
                mutableState.value = PcServerState(error = e.message ?: "Couldn't start the server.")
            }
        }
    }

    fun stopServer() {
        synchronized(this) {
            runCatching { server?.stopServer() }
            server = null
            mutableState.value = PcServerState()
        }
    }

    fun stopInBackground() {
        // Moves shutdown off the caller's thread; it still takes the same lock as startServer.
        scope.launch(Dispatchers.IO) { stopServer() }
    }

    fun saveConfig(value: PcShareSettings) {
        // Observers see the new value at once, while apply writes the preferences asynchronously.
        mutableSettings.value = value
        prefs.edit()
            .putBoolean("images", value.images)
            .putBoolean("videos", value.videos)
            .putBoolean("audio", value.audio)
            .putBoolean("documents", value.documents)
            .putBoolean("other", value.other)
            .putBoolean("uploads", value.uploads)
            .putBoolean("manage_files", value.manageFiles)
            .putBoolean("index_apps", value.indexApps)
            .putBoolean("manage_apps", value.manageApps)
            .apply()
    }

    fun updateTransfer(progress: PcTransferProgress) {
        // An entry with the same id is replaced. compareBy puts false before true, so RUNNING
        // transfers come first, then entries sort by name, and only the first 12 are kept.
        mutableState.update { current ->
            val list = (current.transfers.filterNot { it.id == progress.id } + progress)
                .sortedWith(compareBy({ it.status != PcTransferState.RUNNING }, { it.name }))
                .take(12)
            current.copy(transfers = list)
        }
    }

    /**
     * Each key defaults to true, so with nothing saved every category and permission is on; the
     * keys must match the ones saveConfig writes.
     */
    private fun loadSettings(): PcShareSettings = PcShareSettings(
        images = prefs.getBoolean("images", true),
        videos = prefs.getBoolean("videos", true),
        audio = prefs.getBoolean("audio", true),
        documents = prefs.getBoolean("documents", true),
        other = prefs.getBoolean("other", true),
        uploads = prefs.getBoolean("uploads", true),
        manageFiles = prefs.getBoolean("manage_files", true),
        indexApps = prefs.getBoolean("index_apps", true),
        manageApps = prefs.getBoolean("manage_apps", true),
    )

    private fun onFileReceived(name: String, from: String) {
        mutableState.update { it.copy(receivedCount = it.receivedCount + 1) }
        notifyFileReceived(name, from)
    }

    /** Posts a notification when an upload from the PC finishes.
     *  Silently skips if notification permission isn't granted. */
    private fun notifyFileReceived(name: String, from: String) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions skip this check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        ensureNotificationChannel()
        val openApp = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // With no launch intent the notification is still posted, but tapping it does nothing.
        val pending = openApp?.let {
            PendingIntent.getActivity(
                context, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        val notification = NotificationCompat.Builder(context, "fylo_pc_received")
            .setContentTitle("File received from PC")
            .setContentText("$name  ·  from $from")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setAutoCancel(true)
            .apply { if (pending != null) setContentIntent(pending) }
            .build()
        runCatching {
            NotificationManagerCompat.from(context)
                .notify(("recv_$name${System.currentTimeMillis()}").hashCode(), notification)
        }
    }

    private fun ensureNotificationChannel() {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when it is missing, so user changes to an existing channel
        // are kept.
        if (nm.getNotificationChannel("fylo_pc_received") == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    "fylo_pc_received",
                    "Received from PC",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply { description = "Shown when a computer uploads a file through Manage on PC." },
            )
        }
    }

    private fun findFreePort(candidates: IntArray): Int {
        for (p in candidates) {
            // Binding and closing a ServerSocket shows the port was free at that moment; another
            // process can still take it before PcHttpServer binds.
            val free = runCatching { ServerSocket(p).use { }; true }.getOrDefault(false)
            if (free) return p
        }
        return 8080
    }

    /**
     * Returns the first site-local IPv4 address (10/8, 172.16/12 or 192.168/16) found on an
     * interface that is up and not loopback; it returns null if there is none or if listing the
     * interfaces throws.
     */
    private fun localIpv4(): String? = runCatching {
        java.util.Collections.list(NetworkInterface.getNetworkInterfaces())
            .asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.asSequence() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress }
            ?.hostAddress
    }.getOrNull()

    companion object
}
