/*
 * Handles a delete request. Once auth and the manageFiles setting pass, it resolves the form's
 * path and refuses unresolvable, disallowed or root targets with a text error. Otherwise it
 * returns the result of deleteHandler as JSON.
 */
package unnamed

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ktor.http.Parameters
import io.ktor.server.request.receive

import org.json.JSONObject

/**
 * [DeleteRouteHandler] — delete the file or directory named by the form's `path` parameter.
 */
internal class DeleteRouteHandler(private val server: PcHttpServer) {

    suspend operator fun invoke(scope: PipelineContext<Unit, ApplicationCall>, body: Unit) {
        val call = scope.call
        if (!server.requireAuth(call)) return
        if (!server.settingsProvider().manageFiles) {
            call.respondText("file management disabled", status = HttpStatusCode.Forbidden)
            return
        }
        val form = call.receive<Parameters>()
        val target = server.resolveFile(form["path"])
        if (target == null || !server.isFileAllowed(target, server.settingsProvider())) {
            call.respondText("bad path", status = HttpStatusCode.BadRequest)
            return
        }
        // Canonical paths are compared, so a path that reaches the root through dot segments or
        // symlinks is still refused.
        if (target.canonicalPath == server.rootDir.canonicalPath) {
            call.respondText("root cannot be deleted", status = HttpStatusCode.BadRequest)
            return
        }

        // The boolean from deleteHandler is passed on as ok, so a failed delete still gets a JSON
        // reply with ok false rather than an error status from this handler.
        val ok = server.deleteHandler(target)
        val resp = JSONObject().put("ok", ok)
        server.respondJson(call, resp)
    }
}
