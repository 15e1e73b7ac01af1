/*
 * Maps automation enums to string resource ids and icons for the rule editor and the run preview.
 * Each mapping is an exhaustive `when` expression over its enum, so a new enum constant won't
 * compile until it is given a label or icon. `previewLabels` and `previewTargetText` work as a
 * pair: a preview line shows a word in place of the target for deletes and tags, and the target
 * path otherwise.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource

/** The chip label of each trigger. */
fun triggerTypeLabel(kind: ScheduleKind): Int = when (kind) {
    ScheduleKind.MANUAL -> R.string.automation_schedule_manual
    ScheduleKind.NEW_FILES -> R.string.automation_schedule_new_files
    ScheduleKind.HOURLY -> R.string.automation_schedule_hourly
    ScheduleKind.TWICE_DAILY -> R.string.automation_schedule_twice_daily
    ScheduleKind.DAILY -> R.string.automation_schedule_daily
    ScheduleKind.WEEKLY -> R.string.automation_schedule_weekly
    ScheduleKind.MONTHLY -> R.string.automation_schedule_monthly
}

/** Why a preview planned nothing. */
fun previewErrorLabel(status: PlanStatus): Int = when (status) {
    PlanStatus.OK, PlanStatus.SOURCE_MISSING -> R.string.automation_plan_source_missing
    PlanStatus.DESTINATION_MISSING -> R.string.automation_plan_destination_missing
    PlanStatus.DESTINATION_INSIDE_PROTECTED -> R.string.automation_plan_protected
    PlanStatus.NO_ACTION_TARGET -> R.string.automation_plan_no_target
    PlanStatus.TAG_MISSING -> R.string.automation_plan_tag_missing
}

/** The chip label of a category in a CATEGORY condition. */
fun categoryLabel(category: FileCategory): Int = when (category) {
    FileCategory.IMAGE -> R.string.automation_category_image
    FileCategory.VIDEO -> R.string.automation_category_video
    FileCategory.AUDIO -> R.string.automation_category_audio
    FileCategory.PDF -> R.string.automation_category_pdf
    FileCategory.DOCUMENT -> R.string.automation_category_document
    FileCategory.PRESENTATION -> R.string.automation_category_presentation
    FileCategory.ARCHIVE -> R.string.automation_category_archive
    FileCategory.APK -> R.string.automation_category_apk
    FileCategory.EBOOK -> R.string.automation_category_ebook
    FileCategory.TEXT -> R.string.automation_category_text
    FileCategory.CODE -> R.string.automation_category_code
    // FOLDER and OTHER share one label.
    FileCategory.FOLDER, FileCategory.OTHER -> R.string.automation_category_other
}

/**
 * Gives each action kind its own icon. MOVE, COPY and DELETE use the same icons that ProgressKind
 * uses for its MOVE, COPY and DELETE.
 */
fun actionIcon(kind: ActionKind): ImageVector = when (kind) {
    ActionKind.MOVE -> Icons.AutoMirrored.Filled.DriveFileMove
    ActionKind.COPY -> Icons.Filled.ContentCopy
    ActionKind.COMPRESS -> Icons.Filled.Archive
    ActionKind.EXTRACT -> Icons.Filled.Unarchive
    ActionKind.RENAME -> Icons.Filled.DriveFileRenameOutline
    ActionKind.DELETE -> Icons.Filled.Delete
    ActionKind.ADD_TAG -> Icons.AutoMirrored.Filled.Label
}

/** Words shown in a preview line in place of a target path: deletions go to the bin, tags are no path. */
@Composable
fun previewLabels(): Map<OpKind, String> = mapOf(
    OpKind.DELETE to stringResource(ResourceIds.actionDelete),
    OpKind.TAG to stringResource(ResourceIds.actionAddTag),
)

/**
 * `labels` is typed `Map<*, *>` so it accepts the map from `previewLabels`. A kind absent from the
 * map, or a value that isn't a String, falls back to `target`. Example: DELETE shows the delete
 * label, while MOVE shows its destination path.
 */
fun previewTargetText(kind: OpKind, target: String, labels: Map<*, *>): String =
    labels[kind] as? String ?: target
