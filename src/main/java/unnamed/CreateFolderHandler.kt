/*
 * Creates a folder on request. It first passes the auth check and requires the manageFiles
 * setting, then reads path and name from the form body. The parent folder comes from
 * resolveFileOf, or rootDir when path is blank, and name must pass sanitizePathOf. The JSON
 * reply's ok field carries the mkdirs result.
 */
package unnamed

import java.io.File
import org.json.JSONObject

internal class CreateFolderHandler(private val server: PcHttpServer) {

    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        if (!server.requireAuthOf(call)) return
        if (!server.settingsProvider().manageFiles) {
            call.respondText("file management disabled", status = HttpStatusCode.Forbidden)
            return
        }
        // receiveParameters reads the request body as form data, so path and name must be sent
        // there rather than in the query string.
        val params = call.receiveParameters()
        val path = params["path"]
        var parent = server.resolveFileOf(path)
        if (parent == null) {
            // Only an empty path falls back to the root folder.
            if (path != null && path.isNotBlank()) {
                call.respondText("bad path", status = HttpStatusCode.BadRequest)
                return
            }
            parent = server.rootDir
        }
        val name = server.sanitizePathOf(params["name"])
        if (name == null) {
            call.respondText("bad name", status = HttpStatusCode.BadRequest)
            return
        }
        // mkdirs also creates any missing parents. It returns false when the folder already
        // exists, so repeating the same request answers ok false.
        val created = File(parent, name).mkdirs()
        server.respondJson(call, JSONObject().put("ok", created))
    }
}
