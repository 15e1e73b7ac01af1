/*
 * Runs an embedded Ktor CIO server that lets a browser list, view, download, hash, rename and
 * create folders under rootDir, and list launcher apps or open their system settings page on the
 * phone. startServer binds it and stopServer tears it down. Each protected route checks the "k"
 * query parameter through requireAuth, confines the path with resolveFile, and filters by
 * PcShareSettings read fresh from settingsProvider on every request. Config, upload and delete are
 * delegated to handler classes that receive this instance, which is why several members are
 * internal.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.header
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.net.URLConnection
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject


/**
 * rootDir is the boundary that resolveFile enforces. The callbacks and deleteHandler are not used
 * here and are exposed as internal members for the delegated route handlers.
 */
class PcHttpServer(
    context: Context,
    internal val rootDir: File,
    private val bindHost: String,
    private val accessKey: String,
    internal val settingsProvider: () -> PcShareSettings,
    internal val onFileReceived: (String, String) -> Unit,
    internal val onTransferProgress: (PcTransferProgress) -> Unit,
    internal val deleteHandler: suspend (File) -> Boolean
) {
    /**
     * Keeps the application context rather than the one passed in, so a long-running server holds
     * no reference to a shorter-lived component such as an Activity.
     */
    private val context = context.applicationContext
    /**
     * Set by startServer and cleared by stopServer; null means this instance has no running
     * engine.
     */
    private var engine: ApplicationEngine? = null

    /**
     * Both pages load from app assets on first use. A failed load caches the fallback page from
     * loadAssetHtml for the life of this instance.
     */
    private val indexPageHtml: String by lazy { loadAssetHtml("index.html") }
    internal val managePageHtml: String by lazy { loadAssetHtml("manage_on_pc.html") }

    /**
     * start(wait = false) returns at once, so the caller's thread is not blocked. The module
     * installs both route sets through installRoutes and binds only to bindHost.
     */
    fun startServer(port: Int) {
        engine = embeddedServer(CIO, port = port, host = bindHost, module = {
            installRoutes(this)
        }).apply { start(wait = false) }
    }

    fun stopServer() {
        // Gives in-flight requests a 300 ms grace period and an 800 ms hard timeout. When nothing
        // was started, the safe call makes this a no-op.
        engine?.stop(300, 800)
        engine = null
    }

    /**
     * Returns the name unchanged if it is free; otherwise it inserts " (n)" before the extension,
     * counting up from 1. Example: with "a.txt" and "a (1).txt" present, the result is "a
     * (2).txt". A name without a dot keeps its whole name as base and gets no extension, so
     * "notes" becomes "notes (1)".
     */
    internal fun uniqueFile(dir: File, name: String): File {
        val first = File(dir, name)
        if (!first.exists()) return first

        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "")
        var index = 1
        var candidate = first

        while (candidate.exists()) {
            val next = if (ext.isBlank()) {
                "$base ($index)"
            } else {
                "$base ($index).$ext"
            }
            candidate = File(dir, next)
            index++
        }

        return candidate
    }

    // Decides from the share settings whether a file of this kind may be exposed.
    internal fun isFileAllowed(file: File, settings: PcShareSettings): Boolean {
        // Directories have kind "folder" and apk-like files have kind "app", so both fall to
        // settings.other. Turning other off therefore also hides subfolders from listings and
        // blocks renaming them.
        return when (getFileKind(file)) {
            "audio" -> settings.audio
            "image" -> settings.images
            "video" -> settings.videos
            "archive", "pdf", "document" -> settings.documents
            else -> settings.other
        }
    }

    /**
     * Directories report size 0 and mime "inode/directory". The absolute "path" is what clients
     * send back as the path parameter. "preview" is true only for the image, video, audio and pdf
     * kinds.
     */
    internal fun buildFileJson(file: File): JSONObject {
        val kind = getFileKind(file)

        return JSONObject().apply {
            put("name", file.name)
            put("path", file.absolutePath)
            put("dir", file.isDirectory)
            put("size", if (file.isDirectory) 0L else file.length())
            put("modified", file.lastModified())
            put("kind", kind)
            put("mime", if (file.isDirectory) "inode/directory" else guessMimeType(file))
            put("preview", kind == "image" || kind == "video" || kind == "audio" || kind == "pdf")
        }
    }

    /**
     * Classification uses only the lowercased extension, so "Photo.JPG" is an image. File contents
     * are never inspected, and a name without an extension is "other".
     */
    private fun getFileKind(file: File): String {
        if (file.isDirectory) return "folder"

        return when (file.extension.lowercase()) {
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "avif" -> "image"
            "mp4", "mkv", "avi", "mov", "webm", "3gp", "m4v" -> "video"
            "mp3", "wav", "m4a", "aac", "flac", "ogg", "opus" -> "audio"
            "pdf" -> "pdf"
            "zip", "rar", "7z", "tar", "gz", "xz", "bz2" -> "archive"
            "apk", "xapk", "apks" -> "app"
            "txt", "md", "csv", "rtf", "doc", "docx", "xls", "xlsx", "ppt", "pptx" -> "document"
            else -> "other"
        }
    }

    /**
     * Tries the JDK's name-based table first. Only when it returns null does a per-kind wildcard
     * or octet-stream apply.
     */
    private fun guessMimeType(file: File): String {
        return URLConnection.guessContentTypeFromName(file.name) ?: when (getFileKind(file)) {
            "image" -> "image/*"
            "video" -> "video/*"
            "audio" -> "audio/*"
            "pdf" -> "application/pdf"
            else -> "application/octet-stream"
        }
    }

    /**
     * Any exception while opening or reading the asset yields a minimal static page instead of
     * propagating.
     */
    private fun loadAssetHtml(name: String): String {
        return runCatching {
            context.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrElse {
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Fylo</title></head><body><p>This page could not be loaded.</p></body></html>"
        }
    }

    /**
     * A missing "k" is null and fails the equality check. Because this method already sends the
     * 401 response, callers only need to return when it yields false.
     */
    internal suspend fun requireAuth(call: ApplicationCall): Boolean {
        if (call.request.queryParameters["k"] == accessKey) return true

        call.respondText(
            "unauthorized",
            status = HttpStatusCode.Unauthorized
        )
        return false
    }

    /**
     * Sends the JSON text with the JSON content type and the default status of 200.
     */
    internal suspend fun respondJson(call: ApplicationCall, value: JSONObject) {
        call.respondText(
            value.toString(),
            ContentType.Application.Json
        )
    }

    /**
     * Recomputed on every read. It queries launcher activities, keeps one entry per package, and
     * sorts by lowercased label before building name, package and version objects. If
     * getPackageInfo throws, the version is an empty string.
     */
    private val installedApps: JSONArray
        get() {
            val packageManager = context.packageManager
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

            return packageManager
                .queryIntentActivities(intent, 0)
                .distinctBy { it.activityInfo.packageName }
                .sortedBy { it.loadLabel(packageManager).toString().lowercase() }
                .fold(JSONArray()) { apps, resolveInfo ->
                    val packageName = resolveInfo.activityInfo.packageName
                    val packageInfo = runCatching {
                        packageManager.getPackageInfo(packageName, 0)
                    }.getOrNull()

                    apps.put(
                        JSONObject().apply {
                            put("name", resolveInfo.loadLabel(packageManager).toString())
                            put("package", packageName)
                            put("version", packageInfo?.versionName.orEmpty())
                        }
                    )
                }
        }

    /**
     * Recomputed on every read. The settings routes use this set so that only packages with a
     * launcher activity can have their settings page opened.
     */
    private val launcherPackageNames: Set<String>
        get() {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

            return context.packageManager
                .queryIntentActivities(intent, 0)
                .mapTo(hashSetOf()) { it.activityInfo.packageName }
        }

    // Resolves a requested path and only accepts it when it stays inside rootDir.
    internal fun resolveFile(path: String?): File? {
        val target = when {
            // A null or blank path means the root directory itself.
            path.isNullOrBlank() -> rootDir
            else -> File(path)
        }

        // canonicalPath collapses ".." and follows symlinks, so "root/../x" canonicalizes outside
        // the root and is rejected; an IOException yields null.
        val targetPath = runCatching { target.canonicalPath }.getOrNull() ?: return null
        val rootPath = runCatching { rootDir.canonicalPath }.getOrNull() ?: return null

        // The separator suffix stops a sibling such as "/data/rootX" from passing as inside
        // "/data/root". The returned file carries the canonical path.
        val inside = targetPath == rootPath || targetPath.startsWith(rootPath + File.separator)
        return if (inside) File(targetPath) else null
    }

    private fun installRoutes(application: Application) {
        // Routes from configureRoutes and configure are installed into the same application.
        application.routing { configureRoutes(this) }
        application.configure()
    }

    private fun configureRoutes(routing: Routing) {
        // The two HTML pages are served without requireAuth; the API calls they make carry the
        // key.
        routing.get("/") {
            call.respondText(managePageHtml, ContentType.Text.Html)
        }
        routing.get("/privacy") {
            call.respondText(indexPageHtml, ContentType.Text.Html)
        }
        // A fresh ShareSettingsHandler is built for each request and given this server.
        routing.get("/api/config") { ShareSettingsHandler(this@PcHttpServer)(this) }
        routing.get("/api/list") {
            if (!requireAuth(call)) return@get
            // Omitting path lists the root.
            val dir = resolveFile(call.request.queryParameters["path"])
            if (dir == null || !dir.isDirectory) {
                call.respondText("not found", status = HttpStatusCode.NotFound)
                return@get
            }
            val settings = settingsProvider()
            val items = JSONArray()
            // listFiles returns null on an I/O error, which orEmpty turns into an empty items
            // array. Entries whose kind is not shared are dropped.
            dir.listFiles().orEmpty()
                .filter { isFileAllowed(it, settings) }
                .forEach { items.put(buildFileJson(it)) }
            respondJson(call, JSONObject().apply {
                put("path", dir.absolutePath)
                put("items", items)
            })
        }
        routing.get("/api/file") {
            if (!requireAuth(call)) return@get
            val file = resolveFile(call.request.queryParameters["path"])
            // Files blocked by the settings get the same 404 as missing ones, so their existence
            // is not revealed.
            if (file == null || !file.isFile || !isFileAllowed(file, settingsProvider())) {
                call.respondText("not found", status = HttpStatusCode.NotFound)
                return@get
            }
            call.respondFile(file)
        }
        routing.get("/api/download") {
            if (!requireAuth(call)) return@get
            val file = resolveFile(call.request.queryParameters["path"])
            if (file == null || !file.isFile || !isFileAllowed(file, settingsProvider())) {
                call.respondText("not found", status = HttpStatusCode.NotFound)
                return@get
            }
            // The attachment disposition carries the file name so the browser saves the file
            // instead of displaying it.
            call.response.header(
                HttpHeaders.ContentDisposition,
                ContentDisposition.Attachment
                    .withParameter(ContentDisposition.Parameters.FileName, file.name)
                    .toString()
            )
            call.respondFile(file)
        }
        routing.get("/api/sha256") {
            if (!requireAuth(call)) return@get
            val file = resolveFile(call.request.queryParameters["path"])
            if (file == null || !file.isFile || !isFileAllowed(file, settingsProvider())) {
                call.respondText("not found", status = HttpStatusCode.NotFound)
                return@get
            }
            // Reads in 8 KiB chunks, so large files are never held in memory. Each byte formats as
            // two lowercase hex digits (-1 becomes "ff"), giving a 64-character hash.
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            respondJson(call, JSONObject().put("sha256", hash))
        }
        routing.get("/api/apps") {
            if (!requireAuth(call)) return@get
            // The flag is read on each request, so toggling it takes effect without restarting the
            // server.
            if (!settingsProvider().indexApps) {
                call.respondText("app indexing disabled", status = HttpStatusCode.Forbidden)
                return@get
            }
            respondJson(call, JSONObject().put("apps", installedApps))
        }
        routing.post("/api/app-settings") {
            if (!requireAuth(call)) return@post
            if (!settingsProvider().manageApps) {
                call.respondText("app management disabled", status = HttpStatusCode.Forbidden)
                return@post
            }
            val packageName = call.request.queryParameters["package"].orEmpty()
            // The package must match packageRegex and also belong to a launcher app. "com.example"
            // passes the pattern and "example" does not.
            if (!packageRegex.matches(packageName) || packageName !in launcherPackageNames) {
                call.respondText("invalid package", status = HttpStatusCode.BadRequest)
                return@post
            }
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from the application
            // context, not from an Activity.
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this@PcHttpServer.context.startActivity(intent)
            respondJson(call, JSONObject().put("ok", true))
        }
        // Upload and delete each get a new handler per request, bound to this server.
        routing.post("/api/upload") { UploadRouteHandler(this@PcHttpServer)(this, Unit) }
        routing.post("/api/delete") { DeleteRouteHandler(this@PcHttpServer)(this, Unit) }
        routing.post("/api/rename") {
            if (!requireAuth(call)) return@post
            val file = resolveFile(call.request.queryParameters["path"])
            // sanitizePath keeps only the text after the last "/" or "\", so "a/b/c.txt" becomes
            // "c.txt" and the item cannot move to another directory. Blank, ".", ".." and
            // NUL-containing names become null.
            val newName = sanitizePath(call.request.queryParameters["name"])
            // resolveFile returns canonical paths, so comparing against rootDir.canonicalPath
            // detects an attempt to rename the root itself.
            if (file == null || !file.exists() || newName == null ||
                file.path == rootDir.canonicalPath || !isFileAllowed(file, settingsProvider())
            ) {
                call.respondText("bad request", status = HttpStatusCode.BadRequest)
                return@post
            }
            // The new file stays in the same parent. An existing target gives 409 rather than
            // being overwritten.
            val target = File(file.parentFile, newName)
            if (target.exists()) {
                call.respondText("already exists", status = HttpStatusCode.Conflict)
                return@post
            }
            // renameTo reports failure only through its false return, which maps to 500.
            if (!file.renameTo(target)) {
                call.respondText("rename failed", status = HttpStatusCode.InternalServerError)
                return@post
            }
            respondJson(call, buildFileJson(target))
        }
        routing.post("/api/mkdir") {
            if (!requireAuth(call)) return@post
            val dir = resolveFile(call.request.queryParameters["path"])
            val name = sanitizePath(call.request.queryParameters["name"])
            if (dir == null || !dir.isDirectory || name == null) {
                call.respondText("bad request", status = HttpStatusCode.BadRequest)
                return@post
            }
            // uniqueFile avoids a name clash, so asking for "New" when it exists creates "New
            // (1)". mkdir creates only one level, and the parent was already checked to be a
            // directory.
            val folder = uniqueFile(dir, name)
            if (!folder.mkdir()) {
                call.respondText("mkdir failed", status = HttpStatusCode.InternalServerError)
                return@post
            }
            respondJson(call, buildFileJson(folder))
        }
    }

    /**
     * A second route set. Unlike /api/file, /view and /download answer 403 for blocked files and
     * 404 for missing ones. /apps/settings reads the package from the form body instead of the
     * query string.
     */
    private fun Application.configure() {
        routing {
            // Serves a file to be shown inline in the browser.
            get("/view") {
                if (!requireAuth(call)) return@get
                val file = resolveFile(call.request.queryParameters["path"])
                if (file == null || !file.isFile) {
                    call.respondText("not found", status = HttpStatusCode.NotFound)
                    return@get
                }
                if (!isFileAllowed(file, settingsProvider())) {
                    call.respondText("blocked by sharing settings", status = HttpStatusCode.Forbidden)
                    return@get
                }
                // The inline disposition lets the browser show the file in place while still
                // carrying its name.
                call.response.header(
                    HttpHeaders.ContentDisposition,
                    ContentDisposition("inline").withParameter("filename", file.name).toString(),
                )
                call.respondFile(file)
            }

            // Serves a file as a download.
            get("/download") {
                if (!requireAuth(call)) return@get
                val file = resolveFile(call.request.queryParameters["path"])
                if (file == null || !file.isFile) {
                    call.respondText("not found", status = HttpStatusCode.NotFound)
                    return@get
                }
                if (!isFileAllowed(file, settingsProvider())) {
                    call.respondText("blocked by sharing settings", status = HttpStatusCode.Forbidden)
                    return@get
                }
                call.response.header(
                    HttpHeaders.ContentDisposition,
                    ContentDisposition.Attachment.withParameter("filename", file.name).toString(),
                )
                call.respondFile(file)
            }

            // Hidden or blocked files are reported as missing.
            get("/hash") {
                if (!requireAuth(call)) return@get
                val file = resolveFile(call.request.queryParameters["path"])
                if (file == null || !file.isFile || !isFileAllowed(file, settingsProvider())) {
                    call.respondText("not found", status = HttpStatusCode.NotFound)
                    return@get
                }
                respondJson(call, JSONObject().put("sha256", FileHasher.sha256(file)))
            }

            get("/apps") {
                if (!requireAuth(call)) return@get
                if (!settingsProvider().indexApps) {
                    call.respondText("app indexing disabled", status = HttpStatusCode.Forbidden)
                    return@get
                }
                respondJson(call, JSONObject().put("apps", installedApps))
            }

            // Opens the system settings page of an app so the user can act on it on the phone.
            post("/apps/settings") {
                if (!requireAuth(call)) return@post
                if (!settingsProvider().manageApps) {
                    call.respondText("app management disabled", status = HttpStatusCode.Forbidden)
                    return@post
                }
                // receive<Parameters> reads a form-encoded body. A missing value becomes an empty
                // string, which fails the pattern and gets 400.
                val packageName = call.receive<Parameters>()["package"]?.trim() ?: ""
                if (!packageRegex.matches(packageName)) {
                    call.respondText("bad package", status = HttpStatusCode.BadRequest)
                    return@post
                }
                // Only packages that appear in the app listing may be opened.
                if (!launcherPackageNames.contains(packageName)) {
                    call.respondText("not found", status = HttpStatusCode.NotFound)
                    return@post
                }
                // runCatching turns a startActivity exception into a 500 response instead of a
                // failed call.
                val opened = runCatching {
                    this@PcHttpServer.context.startActivity(
                        Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:$packageName"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }.isSuccess
                if (!opened) {
                    call.respondText("couldn't open app settings", status = HttpStatusCode.InternalServerError)
                    return@post
                }
                // Success only means the settings screen was opened; any action on the app happens
                // on the phone.
                respondJson(call, JSONObject().put("ok", true).put("message", "Confirm the action on your phone"))
            }
        }
    }

    // Orders launcher entries by their label, ignoring case.
    private fun sortByLabel(apps: List<ResolveInfo>, packageManager: PackageManager): List<ResolveInfo> =
        apps.sortedBy { it.loadLabel(packageManager).toString().lowercase(Locale.ROOT) }

    // Keeps only the last path segment and rejects empty, dot and NUL-containing names.
    internal fun sanitizePath(value: String?) = value
        ?.substringAfterLast('/')
        ?.substringAfterLast('\\')
        .orEmpty()
        .trim()
        .takeIf { it.isNotBlank() && it != "." && it != ".." && '\u0000' !in it }

    companion object {
        /**
         * matches() needs the whole string to fit, with at least one dot. Segments may start with
         * digits or underscores, so "com.example.app" and "1a.b" both match.
         */
        val packageRegex = Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")
    }
}
