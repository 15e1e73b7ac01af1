/*
 * Reports the current sharing settings as JSON once requireAuth passes. The reply holds the root
 * folder's absolute path plus each flag read from settingsProvider.
 */
package unnamed

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

import org.json.JSONObject

internal class ShareSettingsHandler(private val server: PcHttpServer) {

    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        if (!server.requireAuth(call)) return
        val settings = server.settingsProvider()
        val json = JSONObject().apply {
            put("root", server.rootDir.absolutePath)
            // Keys differ from field names: for example, other is sent as shareOtherFiles and
            // uploads as allowUploads. Renaming a field on either side means updating this mapping
            // too.
            put("shareImages", settings.images)
            put("shareVideos", settings.videos)
            put("shareAudio", settings.audio)
            put("shareDocuments", settings.documents)
            put("shareOtherFiles", settings.other)
            put("allowUploads", settings.uploads)
            put("manageFiles", settings.manageFiles)
            put("indexApps", settings.indexApps)
            put("manageApps", settings.manageApps)
        }
        server.respondJson(call, json)
    }
}
