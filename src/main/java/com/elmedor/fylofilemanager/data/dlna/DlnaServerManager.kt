/*
 * Runs a DLNA media server on the local network and publishes its settings and state as
 * StateFlows. startServer checks Pro and picks a network interface. It then takes the multicast
 * and wake locks, builds a MediaLibrary that reads settings, storage roots and locked folders
 * through lambdas, starts DlnaServer and begins idle polling. The server reports each client
 * request back through recordActivity, which keeps the viewer list. Every stop path ends in
 * stopServer, which releases the locks and resets the status; the server, lock and job fields
 * change only under the instance monitor.
 */
package com.elmedor.fylofilemanager.data.dlna

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import com.elmedor.fylofilemanager.R
import unnamed.DlnaLabels
import unnamed.DlnaServer
import unnamed.DlnaServerState
import unnamed.DlnaViewer
import unnamed.ListFilterState
import unnamed.MediaLibrary
import unnamed.ServerIssue
import unnamed.StorageRoot

/**
 * Owns the DLNA Media Server: lifecycle, persisted settings, and live status.
 * Starting requires Pro; losing Pro stops a running server.
 *
 * The server stops automatically after 30 minutes without active connections
 * and without recent activity.
 */
class DlnaServerManager(
    private val appContext: Context,
    private val isPro: StateFlow<Boolean>,
    private val lockedPaths: StateFlow<Set<String>>,
    private val storageRoots: () -> List<Pair<String, String>>,
) {
    /**
     * SupervisorJob keeps a failing child from cancelling the Pro collector or the idle watcher,
     * and IO suits the blocking interface scan and server start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val prefs = appContext.getSharedPreferences("fylo_dlna_server", Context.MODE_PRIVATE)

    val deviceName: String = "Fylo (${Build.MODEL})"

    /** Stable UUID — keeps the server the same device in players across restarts. */
    private val uuid: String = prefs.getString("uuid", null)
        ?: java.util.UUID.randomUUID().toString().also { prefs.edit().putString("uuid", it).apply() }

    /**
     * Each category defaults to true when no preference has been stored yet.
     */
    private val settingsState: MutableStateFlow<ListFilterState> = MutableStateFlow(
        ListFilterState(
            videos = prefs.getBoolean("videos", true),
            music = prefs.getBoolean("music", true),
            photos = prefs.getBoolean("photos", true),
            folders = prefs.getBoolean("folders", true),
        ),
    )
    val settings: StateFlow<ListFilterState> = settingsState.asStateFlow()

    private val statusState: MutableStateFlow<DlnaServerState> = MutableStateFlow(DlnaServerState(friendlyName = deviceName))
    val status: StateFlow<DlnaServerState> = statusState.asStateFlow()

    private var server: DlnaServer? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var idleJob: Job? = null

    init {
        // Stops a running server as soon as Pro is lost.
        scope.launch {
            // A StateFlow replays its current value first, so a false value at construction does
            // nothing while no server exists.
            isPro.collect { pro ->
                if (!pro && server != null) stop()
            }
        }
    }

    /**
     * The library reads settingsState through a lambda, so the new filter applies to a running
     * server without a restart; notifyChange tells connected clients.
     */
    fun updateSettings(value: ListFilterState) {
        settingsState.value = value
        prefs.edit()
            .putBoolean("videos", value.videos)
            .putBoolean("music", value.music)
            .putBoolean("photos", value.photos)
            .putBoolean("folders", value.folders)
            .apply()
        server?.notifyChange()
    }

    /** Starts the server on the background scope. */
    fun startInBackground() {
        scope.launch { startServer() }
    }

    /**
     * Synchronized with stopServer so a start and a stop never interleave; a second call while
     * running returns at the server != null check.
     */
    @Synchronized
    fun startServer() {
        if (!isPro.value) {
            statusState.value = DlnaServerState(friendlyName = deviceName, error = ServerIssue.NEEDS_PRO)
            return
        }
        if (server != null) return
        statusState.value = DlnaServerState(friendlyName = deviceName, starting = true)
        val iface = findNetworkInterface()
        if (iface == null) {
            statusState.value = DlnaServerState(friendlyName = deviceName, error = ServerIssue.NO_WIFI)
            return
        }
        try {
            acquireLocks()
            // Lambdas rather than snapshots let each browse request see the current settings,
            // roots and locked paths.
            val library = MediaLibrary(appContext, settings = { settingsState.value }, labels = { labels() }, roots = { buildStorageRoots() }, isLocked = { isLocked(it) })
            // The pair holds (interface, address), but the constructor takes the address first.
            val started = DlnaServer(appContext, iface.second, iface.first, uuid, deviceName, library, ::recordActivity)
            // Assigned before start() so the catch block can shut down a half-started server.
            server = started
            started.start()
            // Pro may have lapsed while the server was starting.
            if (!isPro.value) {
                // The nested call to stop() is allowed because the monitor is reentrant; it resets
                // the status to a plain stopped state.
                stop()
                return
            }
            statusState.value = DlnaServerState(
                running = true,
                friendlyName = deviceName,
                address = "http://${iface.second.hostAddress}:${started.port()}/desc.xml",
            )
            watchIdle(started)
            DlnaServerService.start(appContext)
        } catch (e: Exception) {
            // Cleanup errors are swallowed so START_FAILED is always published and the locks are
            // released.
            runCatching { server?.shutdown() }
            server = null
            releaseLocks()
            statusState.value = DlnaServerState(friendlyName = deviceName, error = ServerIssue.START_FAILED)
        }
    }

    @Synchronized
    fun stop() {
        stopServer(false)
    }

    /** Stops the server on the background scope. */
    fun stopInBackground() {
        scope.launch { stop() }
    }

    /**
     * Example: a request without a title from the same remote 4 s after its lastSeen leaves the
     * state untouched. A title, or a gap of 10 s or more, rebuilds the entry and moves it to the
     * front. A missing name or title keeps the old one, and only the 8 most recent viewers are
     * kept.
     */
    private fun recordActivity(remote: String, userAgent: String?, title: String?) {
        val now = System.currentTimeMillis()
        statusState.update { st ->
            if (!st.running) return@update st
            val existing = st.viewers.find { it.address == remote }
            if (existing != null && title == null && now - existing.lastSeen < 10_000) return@update st
            val viewer = DlnaViewer(
                remote,
                parseUserAgent(userAgent) ?: existing?.name,
                now,
                nowPlaying = title ?: existing?.nowPlaying,
            )
            st.copy(viewers = (listOf(viewer) + st.viewers.filterNot { it.address == remote }).take(8))
        }
    }

    /** Waits out the idle timeout and tears the server down when nothing is streaming. */
    private fun watchIdle(targetServer: DlnaServer) {
        // Only one watcher may exist, so a restart replaces the old one.
        idleJob?.cancel()
        idleJob = scope.launch {
            while (isActive) {
                // Polling once a minute means the stop comes between 30 and 31 minutes after the
                // last activity.
                delay(60_000)
                val idle = System.currentTimeMillis() - targetServer.lastActivityMillis()
                // Both conditions must hold, so an open stream keeps the server alive even without
                // new requests.
                if (targetServer.activeConnections.get() == 0 && idle > IDLE_TIMEOUT_MILLIS) {
                    // stopServer cancels idleJob, which is this coroutine; return@launch ends it
                    // without reaching another delay.
                    stopServer(true)
                    return@launch
                }
            }
        }
    }

    @Synchronized
    private fun stopServer(idleStop: Boolean) {
        idleJob?.cancel()
        idleJob = null
        runCatching { server?.shutdown() }
        server = null
        releaseLocks()
        // stoppedForIdle tells the UI whether the stop was automatic or explicit.
        statusState.value = DlnaServerState(friendlyName = deviceName, stoppedForIdle = idleStop)
    }

    /** Holds a multicast lock for discovery and a partial wake lock (at most 6 hours) while serving. */
    private fun acquireLocks() {
        // A missing service or a failed acquire leaves the lock null, and serving continues
        // without it.
        val wifi = appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        multicastLock = runCatching {
            wifi?.createMulticastLock("fylo:dlna")?.apply {
                // Without reference counting, one release frees the lock however many times it was
                // acquired.
                setReferenceCounted(false)
                acquire()
            }
        }.getOrNull()
        val power = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        wakeLock = runCatching {
            power?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fylo:dlna")?.apply {
                setReferenceCounted(false)
                // The timeout is 6 h = 21,600,000 ms, after which the system drops the lock on its
                // own.
                acquire(6 * 60 * 60 * 1000L)
            }
        }.getOrNull()
    }

    private fun releaseLocks() {
        // The isHeld check covers a wake lock that already timed out.
        runCatching { multicastLock?.takeIf { it.isHeld }?.release() }
        multicastLock = null
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        wakeLock = null
    }

    /** Picks a site-local IPv4 address and its interface, preferring WiFi, then hotspot, then Ethernet. */
    private fun findNetworkInterface(): Pair<NetworkInterface, java.net.Inet4Address>? = runCatching {
        // If the enumeration throws, runCatching yields null and startServer reports NO_WIFI.
        val candidates = Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && it.supportsMulticast() }
            .flatMap { iface ->
                Collections.list(iface.inetAddresses)
                    .filterIsInstance<java.net.Inet4Address>()
                    .filter { !it.isLoopbackAddress && it.isSiteLocalAddress }
                    .map { iface to it }
            }
        candidates.firstOrNull { it.first.name.startsWith("wlan") }
            ?: candidates.firstOrNull { it.first.name.startsWith("ap") || it.first.name.startsWith("swlan") }
            ?: candidates.firstOrNull { it.first.name.startsWith("eth") }
            ?: candidates.firstOrNull()
    }.getOrNull()

    /** Extracts a readable client name from a User-Agent string. */
    private fun parseUserAgent(userAgent: String?): String? {
        // Example: "SEC_HHP_[TV] Living Room/1.0" gives "Living Room", and "VLC/3.0.18
        // LibVLC/3.0.18" gives "VLC".
        val ua = userAgent?.trim().orEmpty()
        if (ua.isEmpty()) return null
        if (ua.startsWith("SEC_HHP_")) {
            return ua.removePrefix("SEC_HHP_").substringBefore('/')
                .removePrefix("[TV]").trim().ifBlank { null }
        }
        // "Linux/4.9 UPnP/1.0" reduces to "Linux" and is ignored, so recordActivity keeps the
        // viewer's earlier name.
        val head = ua.substringBefore(' ').substringBefore('/').trim()
        val ignored = head.equals("Linux", ignoreCase = true) ||
            head.equals("Android", ignoreCase = true) ||
            head.equals("UPnP", ignoreCase = true)
        // Names are capped at 40 characters.
        return if (ignored) null else head.take(40).ifBlank { null }
    }

    /**
     * Strings are read on each call, so the library follows the current locale.
     */
    private fun labels(): DlnaLabels = DlnaLabels(
        deviceName = deviceName,
        videos = appContext.getString(R.string.filter_videos),
        music = appContext.getString(R.string.filter_music),
        photos = appContext.getString(R.string.filter_photos),
        other = appContext.getString(R.string.dlna_folder_other),
        rootTitle = appContext.getString(R.string.dlna_root_title),
    )

    /**
     * Each supplied pair is (path, label).
     */
    private fun buildStorageRoots(): List<StorageRoot> =
        storageRoots().map { (path, label) -> StorageRoot(path, label) }

    /** A path is withheld when it equals a locked folder or lives under one. */
    private fun isLocked(path: String): Boolean = lockedPaths.value.any { locked ->
        path == locked || path.startsWith(locked.trimEnd('/') + "/")
    }

    companion object {
        /**
         * 30 minutes = 1,800,000 ms.
         */
        const val IDLE_TIMEOUT_MILLIS: Long = 30 * 60 * 1000L
    }
}
