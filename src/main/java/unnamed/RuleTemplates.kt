package unnamed

import android.os.Environment
import java.util.UUID

/** A fresh id for a new rule. */
fun newRuleId(): String = UUID.randomUUID().toString()

/** The ids the rules list offers as templates, each naming one of [CleanupRulePresets]. */
val ruleTemplateIds: List<String> = listOf(
    "largeVideosToSdCard",
    "oldDownloadsCleanup",
    "pdfSortRule",
    "photoDateRename",
    "weeklyBackup",
)

/** Builds the preset named by [id] on the standard folders of the primary storage. */
fun templateRule(id: String): AutomationRule? {
    val root = Environment.getExternalStorageDirectory().absolutePath
    val camera = "$root/${Environment.DIRECTORY_DCIM}/Camera"
    val downloads = "$root/${Environment.DIRECTORY_DOWNLOADS}"
    val documents = "$root/${Environment.DIRECTORY_DOCUMENTS}"
    return when (id) {
        "largeVideosToSdCard" -> CleanupRulePresets.largeVideosToSdCard(camera, root)
        "oldDownloadsCleanup" -> CleanupRulePresets.oldDownloadsCleanup(downloads)
        "pdfSortRule" -> CleanupRulePresets.pdfSortRule(downloads, documents)
        "photoDateRename" -> CleanupRulePresets.photoDateRename(camera)
        "weeklyBackup" -> CleanupRulePresets.weeklyBackup(documents, "$root/Backups")
        else -> null
    }
}
