/*
 * Lists one folder as JSON. The path query parameter is resolved by resolveFileOf, falling back to
 * rootDir when blank, and a target that is not a folder gets 404. Child entries pass shouldList,
 * are sorted, and each is converted by describeFile. The reply also holds the folder's absolute
 * path, a display name, its parent and the root path.
 */
package unnamed

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class ListFilesHandler(private val server: PcHttpServer) {

    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        if (!server.requireAuthOf(call)) return
        val requested = call.request.queryParameters["path"]
        var target = server.resolveFileOf(requested)
        if (target == null) {
            // Only an empty path falls back to the root folder.
            if (requested != null && requested.isNotBlank()) {
                call.respondText("bad path", status = HttpStatusCode.BadRequest)
                return
            }
            target = server.rootDir
        }
        // This covers a resolved path that is a regular file or does not exist at all.
        if (target.isDirectory.not()) {
            call.respondText("not found", status = HttpStatusCode.NotFound)
            return
        }
        // Settings are read once, so every entry in this listing is judged against the same
        // values.
        val settings = server.settingsProvider()
        // listFiles gives null when the folder cannot be read; the ?. chain then skips everything
        // and entries stays empty.
        val entries = JSONArray()
        // Folders first, then by case-insensitive name.
        target.listFiles()
            ?.asSequence()
            ?.filter { shouldList(server, settings, it) }
            ?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
            ?.forEach { entries.put(server.describeFile(it)) }
        // Canonical paths are compared, so a spelling such as rootDir/sub/.. still counts as the
        // root.
        val isRoot = target.canonicalPath == server.rootDir.canonicalPath
        val json = JSONObject().apply {
            put("path", target.absolutePath)
            put("name", if (isRoot) "My files" else target.name)
            // At the root the parent is sent as null, so the client gets no way upward. Elsewhere
            // File.parent can itself be null, which also maps to null.
            put("parent", if (isRoot) JSONObject.NULL else (target.parent ?: JSONObject.NULL))
            put("root", server.rootDir.absolutePath)
            put("entries", entries)
        }
        server.respondJson(call, json)
    }

    /**
     * Folders are always listed, whatever the settings; files appear only when checkFileAccess
     * accepts them.
     */
    private fun shouldList(
        server: PcHttpServer,
        settings: PcShareSettings,
        file: File
    ): Boolean {
        return file.isDirectory || server.checkFileAccess(file, settings)
    }
}
