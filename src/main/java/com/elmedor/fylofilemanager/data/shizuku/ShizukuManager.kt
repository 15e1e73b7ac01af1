package com.elmedor.fylofilemanager.data.shizuku

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import rikka.shizuku.Shizuku
import unnamed.CategoryMatcher
import unnamed.DirectoryLister
import unnamed.FileEntry
import unnamed.FolderListing
import unnamed.PathRules
import unnamed.SettingsRepository
import unnamed.ShizukuStatus

/**
 * Owns the Shizuku bridge and exposes it to the rest of the app as a [DirectoryLister].
 *
 * Starts a privileged helper service through Shizuku and lists, stats and reads files
 * through it.
 */
class ShizukuManager(
    context: Context,
    private val settings: SettingsRepository,
    private val isPro: StateFlow<Boolean>,
) : DirectoryLister {

    /**
     * The application context is kept so that this long-lived manager never holds on to an
     * Activity.
     */
    private val context = context.applicationContext
    /**
     * SupervisorJob keeps one failed child, such as the uid probe, from cancelling the scope and
     * with it the settings collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _status = MutableStateFlow(ShizukuStatus.OFF)
    val status: StateFlow<ShizukuStatus> = _status

    private val _errorDetail = MutableStateFlow<String?>(null)

    /**
     * Why the most recent operation failed, written for a person who still has to act on
     * it. Cleared when the helper connects.
     */
    val errorDetail: StateFlow<String?> = _errorDetail

    /** Records why something failed and marks the status as failed. */
    private fun reportFailure(detail: String) {
        _errorDetail.value = detail
        _status.value = ShizukuStatus.FAILED
    }

    /**
     * R is API 30, the minimum listed in the diagnostics output.
     */
    private val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    private val _helperUid = MutableStateFlow<Int?>(null)

    /**
     * The uid the service is actually running as, which might not be the uid we asked for.
     * `null` means unknown — either the service is not bound or it has not answered [IShizukuFileService.uid].
     */
    val helperUid: StateFlow<Int?> = _helperUid

    /**
     * These fields are written from binder callbacks, scope coroutines and caller threads, so they
     * are volatile.
     */
    @Volatile private var service: IShizukuFileService? = null
    @Volatile private var bindingInFlight = false
    /**
     * A CountDownLatch cannot be reset, so every new wait gets a fresh instance instead of reusing
     * an opened one.
     */
    @Volatile private var bindLatch = CountDownLatch(1)

    @Volatile private var featureEnabled = false

    /** How Shizuku should start the helper service. Built on first use. */
    private val userServiceArgs by lazy {
        Shizuku.UserServiceArgs(ComponentName(this.context.packageName, ShizukuFileService::class.java.name))
            .daemon(false)                        // exit when our process does; we don't want a root helper hanging around unattended
            .processNameSuffix("fylo_files")   // distinguishes it in `dumpsys` / `ps`
            .debuggable(false)
            .tag("fylo-file-reader")
            .version(2)
    }

    // Each handler holds a reference and comparisons are by identity, so a fresh lambda
    // would fail to match what was added. One listener each, added once, removed never.
    private val permissionResultListener =
        Shizuku.OnRequestPermissionResultListener { requestCode, grantResult ->
            onPermissionResult(requestCode, grantResult)
        }
    private val binderReceivedListener = Shizuku.OnBinderReceivedListener { onBinderReceived() }
    private val binderDeadListener = Shizuku.OnBinderDeadListener { onBinderDead() }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            bindingInFlight = false
            // A ping that throws counts as a failed ping.
            val remote = binder
                ?.takeIf { runCatching { it.pingBinder() }.getOrDefault(false) }
                ?.let(IShizukuFileService.Stub::asInterface)

            if (remote == null) {
                // A missing binder, or one that does not answer a ping, counts as a failed connection.
                _status.value = ShizukuStatus.FAILED
                return
            }
            // The service is stored before the latch opens, so a thread woken by the latch sees a
            // non-null service.
            service = remote
            _errorDetail.value = null
            bindLatch.countDown()
            _status.value = ShizukuStatus.CONNECTED

            // Ask the other end who it is. This is a real call and it can fail — a binder
            // that connected but has already died has this as its first evidence — so it
            // goes through the same path as everything else rather than being trusted.
            scope.launch {
                runCatching { remote.uid() }
                    .onSuccess { _helperUid.value = it }
                    .onFailure { e ->
                        service = null
                        _helperUid.value = null
                        reportFailure("The helper connected but stopped answering: ${e.message ?: "no reply"}")
                    }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            _helperUid.value = null
            // A latch that has already been counted down stays open, so it is replaced.
            bindLatch = CountDownLatch(1)  // later waiters wait for the next connection
            bindingInFlight = false
            // A disconnect while the feature is in use means the helper process died, which
            // is a failure the user needs to know about — not a chip that quietly goes dark.
            if (featureEnabled) reportFailure("The helper process stopped. Shizuku may have been restarted or stopped.")
            else _status.value = ShizukuStatus.OFF
        }
    }

    init {
        if (supported) {
            // Each registration is guarded on its own, so one failure does not skip the other two.
            runCatching { Shizuku.addBinderReceivedListenerSticky(binderReceivedListener) }
            runCatching { Shizuku.addBinderDeadListener(binderDeadListener) }
            runCatching { Shizuku.addRequestPermissionResultListener(permissionResultListener) }
        }

        // Feature eligibility is a Pro entitlement plus the two opt-ins. When any of those
        // changes we either connect or tear down — a user who turns the feature off must
        // not leave a privileged process running, and one who loses Pro must lose the
        // ability to read these paths at all, not merely the settings UI that exposes it.
        scope.launch {
            // combine emits only after both flows have produced a value, so nothing connects until
            // both the settings and the Pro state are known.
            settings.settingsFlow.combine(isPro) { s, pro ->
                pro && s.shizukuEnabled && s.shizukuConsentGiven
            }
                .distinctUntilChanged()
                .collect { enabled ->
                    featureEnabled = supported && enabled
                    // The flag is set first because refreshStatus reports OFF and does nothing
                    // else while it is false.
                    if (featureEnabled) refreshStatus() else unbind()
                }
        }
    }

    /** Whether this API level could ever have the feature at all. */
    val isSupported: Boolean get() = supported

    /** Called when the Shizuku binder becomes available. */
    private fun onBinderReceived() = refreshStatus()

    /**
     * A dead binder means the bridged service is gone. Clear any live proxy immediately
     * and reconnect only when the user-controlled feature gates still allow it.
     */
    private fun onBinderDead() {
        service = null
        // Waiters that arrive after this point block until the next connection instead of passing
        // through an open latch.
        bindLatch = CountDownLatch(1)
        bindingInFlight = false
        refreshStatus()
    }

    private fun onPermissionResult(requestCode: Int, grantResult: Int) {
        if (requestCode != PERMISSION_REQUEST_CODE) return
        // A denial goes through refreshStatus, which chooses between DENIED and NEEDS_PERMISSION.
        if (grantResult == PackageManager.PERMISSION_GRANTED) bind() else refreshStatus()
    }

    /** Whether the Shizuku manager app itself is present. Checked without needing its API. */
    val isAppInstalled: Boolean
        get() = runCatching {
            // A missing package throws, which reads as false.
            context.packageManager.getPackageInfo("moe.shizuku.privileged.api", 0) != null
        }.getOrDefault(false)

    /** Whether the manager's binder is answering, which is what "running" actually means. */
    val isBinderAlive: Boolean
        get() = runCatching { Shizuku.pingBinder() }.getOrDefault(false)

    /** Whether the app currently holds Shizuku's runtime permission. */
    val hasPermission: Boolean
        get() = runCatching {
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)

    /**
     * If the call fails, this reads as false, so a broken binder never yields DENIED.
     */
    val isPermissionDeniedPermanently: Boolean
        get() = runCatching { Shizuku.shouldShowRequestPermissionRationale() }.getOrDefault(false)

    /** A plain-text report of the bridge's state, for troubleshooting. */
    fun diagnostics(): String = StringBuilder("Shizuku\n")
        .append("  android sdk: ${Build.VERSION.SDK_INT}").append('\n')
        .append("  supported (needs 30+): $supported").append('\n')
        .append("  feature enabled: $featureEnabled").append('\n')
        .append("  app installed: $isAppInstalled").append('\n')
        .append("  binder alive (pingBinder): $isBinderAlive").append('\n')
        .append("  version: ${runCatching { Shizuku.getVersion() }.getOrElse { "unavailable" }}").append('\n')
        .append("  pre-v11 (too old): ${runCatching { Shizuku.isPreV11() }.getOrElse { "unknown" }}").append('\n')
        .append("  permission granted: $hasPermission").append('\n')
        .append("  denied permanently: $isPermissionDeniedPermanently").append('\n')
        .append("  helper bound: ${service != null}").append('\n')
        .append("  helper uid: ${_helperUid.value ?: "none"}").append('\n')
        .append("  binding in flight: $bindingInFlight").append('\n')
        .append("  status: ${_status.value}").append('\n')
        .append("  last error: ${_errorDetail.value ?: "none"}")
        .append("\n  service tag/version: fylo-file-reader v2\n")
        .toString()

    /** Work out where we are and act on whatever is obvious — no prompts. */
    fun refreshStatus() {
        // The checks run in order because each later Shizuku call needs a live binder and a new
        // enough version.
        if (!featureEnabled) {
            _status.value = ShizukuStatus.OFF
            return
        }
        if (!isBinderAlive) {
            _status.value = if (isAppInstalled) ShizukuStatus.NOT_RUNNING else ShizukuStatus.NOT_INSTALLED
            return
        }
        if (isPreV11()) {
            // Services over Shizuku arrived in v11; anything older cannot run ours.
            _status.value = ShizukuStatus.FAILED
            return
        }
        when {
            hasPermission -> bind()
            isPermissionDeniedPermanently -> _status.value = ShizukuStatus.DENIED
            else -> _status.value = ShizukuStatus.NEEDS_PERMISSION
        }
    }

    fun requestPermission() {
        // Without the feature or a live binder there is nothing to request, so this only updates
        // the status.
        if (!featureEnabled || !isBinderAlive) {
            refreshStatus()
            return
        }
        if (hasPermission) {
            bind()
        } else {
            runCatching { Shizuku.requestPermission(PERMISSION_REQUEST_CODE) }
                .onFailure { _status.value = ShizukuStatus.FAILED }
        }
    }

    /**
     * A failed version probe reads as "not old", so bind is tried and reports its own error.
     */
    private fun isPreV11(): Boolean =
        runCatching { Shizuku.isPreV11() }.getOrDefault(false)

    /** Start the privileged process; the connection is delivered later to [connection]. */
    fun bind() {
        if (service != null) {
            _status.value = ShizukuStatus.CONNECTED
            return
        }
        // This guard stops a second bindUserService call while an earlier one is still pending.
        if (bindingInFlight) return
        bindingInFlight = true
        bindLatch = CountDownLatch(1)
        _status.value = ShizukuStatus.CONNECTING

        try {
            Shizuku.bindUserService(userServiceArgs, connection)
        } catch (t: Throwable) {
            // Shizuku can throw directly from `bindUserService`; report the reason
            // instead of letting the exception escape.
            bindingInFlight = false
            // Opening the latch lets awaitService callers return null right away instead of
            // waiting out the 6 s timeout.
            bindLatch.countDown()
            reportFailure("Shizuku refused to start the helper: ${t.message ?: "no reason given"}")
            return
        }

        // If the helper has not connected after a while, stop waiting and say so.
        scope.launch {
            // 7.5 s is longer than the 6 s wait in awaitService, so blocked callers give up before
            // this failure is reported.
            delay(7_500)
            // Either check fails if the helper connected or unbind ran in the meantime, and then
            // nothing is reported.
            if (service == null && bindingInFlight) {
                bindingInFlight = false
                bindLatch.countDown()
                reportFailure(
                    "Shizuku accepted the request but its helper never started. If Shizuku " +
                        "was updated or restarted, stop and start its service again."
                )
            }
        }
    }

    fun unbind() {
        // Both flags are captured before they are cleared, because they decide whether Shizuku
        // must be told to unbind.
        val hadService = service != null

        // Replace the latch so later waiters wait for the next connection.
        val hadBindingInFlight = bindingInFlight
        service = null
        bindLatch = CountDownLatch(1)
        bindingInFlight = false

        if (hadService || hadBindingInFlight) {
            // Unbind and also remove the running helper.
            runCatching { Shizuku.unbindUserService(userServiceArgs, connection, true) }
        }
        // While the feature stays on, the next refreshStatus works out the real state.
        _status.value = if (featureEnabled) ShizukuStatus.NEEDS_PERMISSION else ShizukuStatus.OFF
        clearMaterializedCache()
    }

    /**
     * Forget everything and start again: drop the helper, remove it from Shizuku, and
     * work out the status from scratch.
     */
    fun resetConnection() {
        // Unlike unbind, this always asks Shizuku to unbind and ignores any failure, and it leaves
        // the cache alone.
        service = null
        _helperUid.value = null
        bindingInFlight = false
        bindLatch = CountDownLatch(1)
        runCatching { Shizuku.unbindUserService(userServiceArgs, connection, true) }
        refreshStatus()
    }

    /**
     * Wait for a usable service, if we are bound or can bind quickly. Not
     * useful on main thread — caller must be off main.
     */
    fun awaitService(): IShizukuFileService? {
        service?.let { return it }
        if (!featureEnabled) return null
        // refreshStatus may start a bind, and the wait below then waits on that bind's latch.
        if (!bindingInFlight) refreshStatus()
        // Blocking the main thread is refused, but a bind started above still goes ahead.
        if (Looper.myLooper() == Looper.getMainLooper()) return null
        // Waits at most 6 s. An interrupt is swallowed and the current service is returned.
        runCatching { bindLatch.await(6_000, TimeUnit.MILLISECONDS) }
        // This is still null if the wait timed out or the bind failed.
        return service
    }

    /**
     * This reflects the feature gates only; isConnected also requires a bound helper.
     */
    override val isAvailable: Boolean get() = featureEnabled
    override val isConnected: Boolean get() = featureEnabled && service != null

    /**
     * Whether the feature is on and this path is one the helper handles.
     */
    override fun canAccess(path: String): Boolean = featureEnabled && PathRules.isAllowed(path)

    /**
     * Copy a file the helper can read into the app's cache, so it can be opened like any
     * local file.
     */
    override fun openLocalFile(entry: FileEntry): File? {
        if (entry.isDirectory) return null
        // Files larger than 512 MiB are not copied.
        if (entry.sizeBytes > 512L * 1024 * 1024) return null

        val binder = awaitService() ?: return null
        // Try both identities before giving up.
        val descriptor = candidatePaths(entry.path)
            .firstNotNullOfOrNull { runCatching { binder.openRead(it) }.getOrNull() } ?: return null

        return runCatching {
            ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
                val safeName = entry.name.replace(ILLEGAL_NAME_PATTERN, "_").ifBlank { "file" }
                // Same-named files from different folders land in separate directories keyed by
                // the path hash.
                val dir = File(context.cacheDir, "shizuku-open/${hashPath(entry.path)}").apply { mkdirs() }
                val out = File(dir, safeName)
                // A later open of the same path overwrites the earlier copy.
                FileOutputStream(out).use { input.copyTo(it, 64 * 1024) }
                out
            }
        }.getOrNull()?.takeIf { it.exists() }
    }

    override fun stat(path: String): FileEntry? {
        val binder = awaitService() ?: return null
        val raw = candidatePaths(path)
            .firstNotNullOfOrNull { runCatching { binder.stat(it) }.getOrNull() } ?: return null
        val parts = raw.split('|')
        // The expected reply is "isDir|size|modified", for example "0|2048|1000".
        if (parts.size != 3) return null
        val isDir = parts[0] == "1"
        // An unparseable size becomes -1 and an unparseable time becomes 0.
        val size = parts[1].toLongOrNull() ?: -1L
        val modified = parts[2].toLongOrNull() ?: 0L
        // For "/data/local/tmp/", the name is "tmp" and the parent is "/data/local".
        val name = path.trimEnd('/').substringAfterLast('/')
        return buildEntry(path.trimEnd('/').substringBeforeLast('/', ""), name, isDir, size, modified)
    }

    @Suppress("TooGenericExceptionCaught")
    override fun listDirectory(path: String): FolderListing? {
        val binder = awaitService() ?: return null

        // Try both identities, in an order chosen by the one the helper runs as. An empty
        // result from one identity moves on to the next.
        var emptyAt: String? = null
        for (candidate in candidatePaths(path)) {
            val pfd: ParcelFileDescriptor = runCatching { binder.listDirectory(candidate) }
                .onFailure {
                    // A later success returns without clearing this message.
                    _errorDetail.value = "Asking the helper to list $candidate failed: ${it.message ?: it.javaClass.simpleName}"
                }
                .getOrNull()
                ?: continue

            // The requested path is used, not the candidate, so entries keep the path the caller
            // asked for.
            val entries = readEntries(pfd, path.trimEnd('/'))
            if (entries.isNotEmpty()) {
                // Directories come first, then names compare case-insensitively.
                return FolderListing(entries.sortedWith(NameTieBreakComparator(DirectoriesFirstComparator())), isExact = true)
            }
            emptyAt = candidate
        }

        // An empty listing is accepted only for a folder that is not expected to have content.
        if (emptyAt != null && !PathRules.isListingExpected(path)) {
            return FolderListing(emptyList(), true)
        }

        val who = helperUid.value
            ?.let { if (it == 0) "root" else "uid $it" } ?: "the helper"

        // Neither identity could read anything, so we say what we tried.
        _errorDetail.value = "$who read nothing from $path. The folder may need the other " +
            "identity — root rather than shell, or shell rather than root."
        return null
    }

    /** The paths to try, in order, given who the helper is running as. */
    fun candidatePaths(path: String): List<String> {
        val other = PathRules.alternate(path)
        // With no alternate form there is only one attempt.
        if (other == path) return listOf(path)
        // An unknown uid is treated like a non-root helper: the original path goes first.
        val runningAsRoot = helperUid.value == 0
        return if (runningAsRoot) listOf(other, path) else listOf(path, other)
    }

    fun clearMaterializedCache() {
        scope.launch {
            runCatching { File(context.cacheDir, "shizuku-open").deleteRecursively() }
        }
    }

    // ---------- internals ----------

    /**
     * Reads a listing streamed by the helper: for each entry a UTF name, a directory flag,
     * the size and the modification time, until the stream ends or 50,000 entries are read.
     */
    private fun readEntries(pfd: ParcelFileDescriptor, parent: String): List<FileEntry> {
        val out = ArrayList<FileEntry>()
        // A record cut off partway, or an I/O error, ends the read and keeps the entries already
        // built.
        runCatching {
            DataInputStream(BufferedInputStream(ParcelFileDescriptor.AutoCloseInputStream(pfd), 64 * 1024)).use { input ->
                while (out.size < 50_000) {
                    val name = try {
                        input.readUTF()
                    } catch (_: EOFException) {
                        break // a short read is a clean end, not an error to report
                    }
                    val isDir = input.readBoolean()
                    val size = input.readLong()
                    val modified = input.readLong()
                    out += buildEntry(parent, name, isDir, size, modified)
                }
            }
        }
        return out
    }

    /** Build entries with the exact path the listing was asked for. */
    private fun buildEntry(parent: String, name: String, isDir: Boolean, size: Long, modified: Long): FileEntry {
        // An empty parent means the root, so "a" becomes "/a".
        val path = if (parent.isEmpty()) "/$name" else "$parent/$name"
        return FileEntry(
            id = path,
            name = name,
            path = path,
            parentPath = parent.takeIf { it.isNotEmpty() },
            isDirectory = isDir,
            sizeBytes = if (isDir) -1L else size,
            lastModified = modified,
            mimeType = if (isDir) null else CategoryMatcher.mimeOf(name),
            category = CategoryMatcher.categoryOf(name, isDir),
            isHidden = name.startsWith("."),
            null,
        )
    }

    /** Stable, short, filesystem‑safe key; not a security boundary, just de‑collision. */
    private fun hashPath(s: String): String = Integer.toHexString(s.hashCode())

    private companion object {
        // This matches backslash, slash, colon, asterisk, question mark, quote, angle brackets and
        // pipe.
        val ILLEGAL_NAME_PATTERN = Regex("[\\\\/:*?\"<>|]")
        const val PERMISSION_REQUEST_CODE = 4131
    }
}
