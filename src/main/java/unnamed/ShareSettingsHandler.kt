package unnamed

import org.json.JSONObject

internal class ShareSettingsHandler(private val server: PcHttpServer) {

    suspend operator fun invoke(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        if (!server.requireAuthOf(call)) return
        // Settings are fetched once, so every flag comes from the same object.
        val settings = server.settingsProvider()
        val json = JSONObject().apply {
            // Absolute rather than canonical path, matching the "root" value in file listings.
            put("root", server.rootDir.absolutePath)
            put("shareImages", settings.shareImages)
            put("shareVideos", settings.shareVideos)
            put("shareAudio", settings.shareAudio)
            put("shareDocuments", settings.shareDocuments)
            put("shareOtherFiles", settings.shareOtherFiles)
            put("allowUploads", settings.allowUploads)
            put("manageFiles", settings.manageFiles)
            put("indexApps", settings.indexApps)
            put("manageApps", settings.manageApps)
        }
        server.respondJson(call, json)
    }
}
