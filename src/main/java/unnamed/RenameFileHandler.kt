/*
 * Renames a file or folder in place. It passes the auth check and requires manageFiles, then
 * resolves path and refuses the root. The new name must pass sanitizePathOf, and the JSON ok field
 * reports whether the rename happened.
 */
package unnamed

import java.io.File
import org.json.JSONObject

internal class RenameFileHandler(private val server: PcHttpServer) {

    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        if (!server.requireAuthOf(call)) return
        if (!server.settingsProvider().manageFiles) {
            call.respondText("file management disabled", status = HttpStatusCode.Forbidden)
            return
        }
        val params = call.receiveParameters()
        val file = server.resolveFileOf(params["path"])
        if (file == null) {
            call.respondText("bad path", status = HttpStatusCode.BadRequest)
            return
        }
        // The root folder itself cannot be renamed.
        if (file.canonicalPath == server.rootDir.canonicalPath) {
            call.respondText("root cannot be renamed", status = HttpStatusCode.BadRequest)
            return
        }
        val name = server.sanitizePathOf(params["name"])
        if (name == null) {
            call.respondText("bad name", status = HttpStatusCode.BadRequest)
            return
        }
        // The target is built under the item's own parent folder, not under rootDir.
        val target = File(file.parentFile, name)
        // The exists check short-circuits, so renameTo runs only when the name is free. ok is
        // false if the name is taken or renameTo fails.
        val renamed = !target.exists() && file.renameTo(target)
        server.respondJson(call, JSONObject().put("ok", renamed))
    }
}
