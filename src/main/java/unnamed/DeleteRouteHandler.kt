package unnamed

import org.json.JSONObject

/**
 * [DeleteRouteHandler] — delete the file or directory named by the form's `path` parameter.
 */
internal class DeleteRouteHandler(private val server: PcHttpServer) {

    suspend operator fun invoke(scope: RoutingScope<Unit, ApplicationCall>, body: Unit) {
        val call = scope.call
        if (!server.requireAuthOf(call)) return
        if (!server.settingsProvider().fileManagementEnabled()) {
            call.respondError("file management disabled", ErrorMap.forbidden())
            return
        }
        val form = call.receive<FormParameters>()
        val target = server.resolveFileOf(form["path"])
        if (target == null) {
            call.respondError("bad path", ErrorMap.badRequest())
            return
        }
        // Canonical paths are compared so that equivalent spellings of the root are refused too.
        if (target.canonicalPath == server.rootDir.canonicalPath) {
            call.respondError("root cannot be deleted", ErrorMap.badRequest())
            return
        }

        // A false result is still sent as a normal JSON response, with "ok" set to false.
        val ok = server.deleteHandler(target)
        val resp = JSONObject().put("ok", ok)
        server.sendJsonOf(call, resp)
    }
}
