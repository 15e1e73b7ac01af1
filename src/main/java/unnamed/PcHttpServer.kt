package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import io.ktor.http.ContentDisposition
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import org.json.JSONObject
import java.util.Locale

/** Embedded HTTP server that serves the phone's files and app actions to a PC. */
class PcHttpServer(
    private val context: Context,
    /** Supplies the current sharing settings. */
    private val settingsProvider: () -> Settings,
) {

    private fun Application.configure() {
        routing {
            // Serves a file to be shown inline in the browser.
            get("/view") {
                // Authorization runs before the path is resolved, so an unauthorized caller gets
                // no hint about which files exist.
                if (!authorize(call)) return@get
                val file = resolvePath(call.request.queryParameters["path"])
                if (file == null || !file.isFile) {
                    call.respondText("not found", status = HttpStatusCode.NotFound)
                    return@get
                }
                // This check runs after the existence check, so a blocked file answers 403 while a
                // missing one answers 404.
                if (!checkFileAccess(file, settingsProvider())) {
                    call.respondText("blocked by sharing settings", status = HttpStatusCode.Forbidden)
                    return@get
                }
                // The inline disposition lets the browser display the file while still suggesting
                // its name if it is saved.
                call.response.header(
                    HttpHeaders.ContentDisposition,
                    ContentDisposition("inline").withParameter("filename", file.name).toString(),
                )
                call.respondFile(file)
            }

            // Serves a file as a download.
            get("/download") {
                if (!authorize(call)) return@get
                val file = resolvePath(call.request.queryParameters["path"])
                if (file == null || !file.isFile) {
                    call.respondText("not found", status = HttpStatusCode.NotFound)
                    return@get
                }
                if (!checkFileAccess(file, settingsProvider())) {
                    call.respondText("blocked by sharing settings", status = HttpStatusCode.Forbidden)
                    return@get
                }
                // The attachment disposition makes the browser save the file under its own name
                // instead of showing it.
                call.response.header(
                    HttpHeaders.ContentDisposition,
                    ContentDisposition.Attachment.withParameter("filename", file.name).toString(),
                )
                call.respondFile(file)
            }

            // Hidden or blocked files are reported as missing.
            get("/hash") {
                if (!authorize(call)) return@get
                val file = resolvePath(call.request.queryParameters["path"])
                // Missing files, non-files and blocked files all get the same 404, so this
                // endpoint never shows that a blocked file exists.
                if (file == null || !file.isFile || !checkFileAccess(file, settingsProvider())) {
                    call.respondText("not found", status = HttpStatusCode.NotFound)
                    return@get
                }
                respondJson(call, JSONObject().put("sha256", FileHasher.sha256(file)))
            }

            get("/apps") {
                if (!authorize(call)) return@get
                // Settings are read on every request, so toggling a setting takes effect without
                // restarting the server.
                if (!settingsProvider().appIndexingEnabled) {
                    call.respondText("app indexing disabled", status = HttpStatusCode.Forbidden)
                    return@get
                }
                respondJson(call, JSONObject().put("apps", listApps()))
            }

            // Opens the system settings page of an app so the user can act on it on the phone.
            post("/apps/settings") {
                if (!authorize(call)) return@post
                if (!settingsProvider().appManagementEnabled) {
                    call.respondText("app management disabled", status = HttpStatusCode.Forbidden)
                    return@post
                }
                // A missing field becomes an empty string, so it goes through the same format
                // check as any other value.
                val packageName = call.receive<Parameters>()["package"]?.trim() ?: ""
                if (!PACKAGE_NAME_REGEX.matches(packageName)) {
                    call.respondText("bad package", status = HttpStatusCode.BadRequest)
                    return@post
                }
                // Only packages that appear in the app listing may be opened.
                if (!listedPackageNames().contains(packageName)) {
                    call.respondText("not found", status = HttpStatusCode.NotFound)
                    return@post
                }
                // A failing startActivity, for example when no activity handles the intent,
                // becomes a 500 response instead of an unhandled exception.
                val opened = runCatching {
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity
                    // context.
                    context.startActivity(
                        Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:$packageName"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }.isSuccess
                if (!opened) {
                    call.respondText("couldn't open app settings", status = HttpStatusCode.InternalServerError)
                    return@post
                }
                // Success only means the settings page opened; the action itself still has to be
                // done on the phone.
                respondJson(call, JSONObject().put("ok", true).put("message", "Confirm the action on your phone"))
            }
        }
    }

    // Orders launcher entries by their label, ignoring case.
    private fun sortByLabel(apps: List<ResolveInfo>, packageManager: PackageManager): List<ResolveInfo> =
        apps.sortedBy { it.loadLabel(packageManager).toString().lowercase(Locale.ROOT) }
}
