/*
 * Builds ready-made AutomationRule values from folder paths the caller supplies, each with a fresh
 * id from newRuleId(). The functions share no state, so each call yields an independent rule.
 */
package unnamed

/**
 * 常用预设 - 每个预设对应一个工作流。
 */
object CleanupRulePresets {
    /**
     * The size threshold is passed as the string "500", and the target is sdCard plus "/Videos".
     * No schedule is given, so AutomationRule's default applies.
     */
    fun largeVideosToSdCard(camera: String, sdCard: String) = AutomationRule(
        id = newRuleId(),
        name = "Move big videos to another storage",
        source = camera,
        conditions = listOf(
            Condition(ConditionKind.CATEGORY, "VIDEO"),
            Condition(ConditionKind.LARGER_THAN_MB, "500"),
        ),
        action = Action(ActionKind.MOVE, "$sdCard/Videos"),
    )

    /**
     * The only condition is an age of "60" days, paired with a DELETE action that takes no target
     * and a manual schedule.
     */
    fun oldDownloadsCleanup(downloads: String) = AutomationRule(
        id = newRuleId(),
        name = "Clean old downloads",
        source = downloads,
        conditions = listOf(Condition(ConditionKind.OLDER_THAN_DAYS, "60")),
        action = Action(ActionKind.DELETE),
        schedule = Schedule(ScheduleKind.MANUAL),
    )

    fun pdfSortRule(downloads: String, documents: String) = AutomationRule(
        id = newRuleId(),
        name = "Sort downloaded PDFs",
        source = downloads,
        conditions = listOf(Condition(ConditionKind.EXTENSION, "pdf")),
        action = Action(ActionKind.MOVE, "$documents/PDFs", "{year}-{month}"),
        schedule = Schedule(ScheduleKind.NEW_FILES),
    )

    /**
     * Only a template is given to the action, with no target path, and the schedule is left to its
     * default.
     */
    fun photoDateRename(camera: String) = AutomationRule(
        id = newRuleId(),
        name = "Name photos by date taken",
        source = camera,
        conditions = listOf(Condition(ConditionKind.CATEGORY, "IMAGE")),
        action = Action(ActionKind.RENAME, template = "{date} {time}"),
    )

    /**
     * Passes no conditions, includes subfolders, and sends the COMPRESS output to backups.
     */
    fun weeklyBackup(folder: String, backups: String) = AutomationRule(
        id = newRuleId(),
        name = "Weekly backup of a folder",
        source = folder,
        includeSubfolders = true,
        action = Action(ActionKind.COMPRESS, backups, "{source} {date}"),
        schedule = Schedule(ScheduleKind.WEEKLY, true),
    )
}
