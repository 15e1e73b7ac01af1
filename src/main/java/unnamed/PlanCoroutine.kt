/*
 * Turns one automation rule into a plan without touching any files. It first checks the source,
 * the destination for transfer actions, and the target tag for ADD_TAG, returning an empty plan
 * with a specific status on the first failure. It then collects candidate files, keeps those
 * matching the rule and modified after the last run, and caps them at 2000. Finally it builds
 * PlannedOps per action kind, recording skipped files with a reason. Cancellation is checked
 * before each file in the per-file branches, and one reservedMovedNames set is passed to every
 * uniqueFile call in this plan.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.ensureActive

/** Resolves all matching files of one rule into its planned operations. */
internal suspend fun AutomationEngine.planRule(rule: AutomationRule, lastRunAt: Long): RulePlan {
    val source = File(rule.source)
    // Every early return carries no operations, a matched count of 0 and no skipped items, only a
    // status.
    if (!source.isDirectory) return RulePlan(rule.id, emptyList(), 0, emptyList(), status = PlanStatus.SOURCE_MISSING)
    if (!isAllowedPath(source)) return RulePlan(rule.id, emptyList(), 0, emptyList(), status = PlanStatus.DESTINATION_INSIDE_PROTECTED)

    val action = rule.action
    // Only transfer-type actions use a destination; a blank destination becomes null and is
    // reported as NO_ACTION_TARGET below.
    val destination = if (action.kind in AutomationEngine.TRANSFER_OPERATION_TYPES) {
        action.destination.takeIf { it.isNotBlank() }?.let(::File)
    } else null

    if (action.kind in AutomationEngine.TRANSFER_OPERATION_TYPES) {
        if (destination == null) return RulePlan(rule.id, emptyList(), 0, emptyList(), status = PlanStatus.NO_ACTION_TARGET)
        if (!isAllowedPath(destination)) return RulePlan(rule.id, emptyList(), 0, emptyList(), status = PlanStatus.DESTINATION_INSIDE_PROTECTED)
        // The destination itself need not exist, but its nearest existing ancestor must be a
        // directory. For /a/b/c with only /a present, /a is checked.
        val existingParent = generateSequence(destination) { it.parentFile }.firstOrNull { it.exists() }
        if (existingParent == null || !existingParent.isDirectory) {
            return RulePlan(rule.id, emptyList(), 0, emptyList(), status = PlanStatus.DESTINATION_MISSING)
        }
    }

    // A tag snapshot is taken only when the action or a condition uses tags; otherwise an empty
    // TagState is used.
    val needsTags = action.kind == ActionKind.ADD_TAG ||
        rule.conditions.any { it.kind == ConditionKind.HAS_TAG }
    val tagState = if (needsTags) tags.snapshot() else TagState()
    // For ADD_TAG the action template holds the tag id, which must exist in the snapshot.
    if (action.kind == ActionKind.ADD_TAG &&
        tagState.tags.none { it.id == action.template }
    ) {
        return RulePlan(rule.id, emptyList(), 0, emptyList(), status = PlanStatus.TAG_MISSING)
    }
    val tagsByPath: Map<String, List<Tag>> = tagState.tagsByPath

    val skipped = mutableListOf<SkippedItem>()
    // collectFiles also receives the destination and the skipped list.
    val candidates = collectFiles(source, rule.includeSubfolders, destination, skipped)
    val now = System.currentTimeMillis()
    // The comparison is strict, so a file modified exactly at lastRunAt is excluded. EXTRACT
    // further keeps only names the archive extractor supports.
    val matching = candidates
        .filter { matchesRule(rule, it, now, tagsByPath) && it.lastModified() > lastRunAt }
        .filter { file ->
            action.kind != ActionKind.EXTRACT || archiveExtractor.isSupportedArchive(file.name)
        }
    // At most 2000 files are planned per run; the rest is reported as skipped.
    val limited = if (matching.size > 2000) {
        // With 2500 matches, the last 500 are recorded with reason LIMIT and the first 2000 are
        // planned.
        val rest = matching.drop(2000)
        for (file in rest) skipped.add(SkippedItem(file.absolutePath, SkipReason.LIMIT))
        matching.take(2000)
    } else matching

    val ops = mutableListOf<PlannedOp>()
    val reservedMovedNames = HashSet<String>()
    // ignoreThe is true when the template contains any of the ignore patterns, and it is passed to
    // every per-file formatName call.
    val ignoreThe = IgnorePatterns.patterns.any { action.template.contains(it) }

    when (action.kind) {
        ActionKind.MOVE, ActionKind.COPY -> {
            // The index given to formatName is the file's position in the capped list.
            limited.forEachIndexed { index, file ->
                kotlin.coroutines.coroutineContext.ensureActive()
                val rendered = formatName(action.template, file, index, source, ignoreThe)
                val relativeDir = sanitizeRelativePath(rendered)
                val targetDir = if (relativeDir.isBlank()) destination!! else File(destination!!, relativeDir)
                // A file already in its computed target folder is skipped.
                if (file.parentFile?.absolutePath == targetDir.absolutePath) {
                    skipped.add(SkippedItem(file.absolutePath, SkipReason.ALREADY_THERE))
                    return@forEachIndexed
                }
                // COPY also skips a file when the target folder already has a same-named file of
                // identical length.
                if (action.kind == ActionKind.COPY &&
                    File(targetDir, file.name).let { it.isFile && it.length() == file.length() }
                ) {
                    skipped.add(SkippedItem(file.absolutePath, SkipReason.ALREADY_THERE))
                    return@forEachIndexed
                }
                val target = uniqueFile(targetDir, file.name, reservedMovedNames)
                val type = if (action.kind == ActionKind.MOVE) OpKind.MOVE else OpKind.COPY
                ops.add(PlannedOp(type, file.absolutePath, target.absolutePath))
            }
        }
        ActionKind.RENAME -> {
            limited.forEachIndexed { index, file ->
                kotlin.coroutines.coroutineContext.ensureActive()
                // A blank template falls back to "{name}".
                val baseName = formatName(action.template.ifBlank { "{name}" }, file, index, source, ignoreThe)
                val extension = file.extension.takeIf { it.isNotEmpty() }?.let { ".$it" } ?: ""
                val safeBase = sanitizeFileName(baseName)
                // If the sanitized base is blank, the original base is kept. For example,
                // photo.JPG becomes "photo" + ".JPG", which equals the current name and is skipped
                // as SAME_NAME.
                val newName = safeBase.ifBlank { file.nameWithoutExtension } + extension
                if (newName == file.name) {
                    skipped.add(SkippedItem(file.absolutePath, SkipReason.SAME_NAME))
                    return@forEachIndexed
                }
                // A file already named like the planned name plus a numbered suffix, for example
                // "Trip (2).jpg" when the base is "Trip", is also treated as SAME_NAME.
                val duplicatePattern = "^" + Regex.escape(safeBase) + " \\(\\d+\\)" + Regex.escape(extension) + "$"
                if (Regex(duplicatePattern).containsMatchIn(file.name)) {
                    skipped.add(SkippedItem(file.absolutePath, SkipReason.SAME_NAME))
                    return@forEachIndexed
                }
                val target = uniqueFile(file.parentFile!!, newName, reservedMovedNames)
                ops.add(PlannedOp(OpKind.RENAME, file.absolutePath, target.absolutePath))
            }
        }
        ActionKind.COMPRESS -> {
            // All capped files go into one COMPRESS op. Its name is formatted from the source
            // folder with index 0 and the current time, and defaults to "{source} {date}".
            if (limited.isNotEmpty()) {
                val pattern = action.template.ifBlank { "{source} {date}" }
                val baseName = formatName(pattern, source, 0, source, false, now)
                    .let { sanitizeFileName(it) }
                    .ifBlank { source.name }
                val output = uniqueFile(destination!!, "$baseName.zip", reservedMovedNames)
                ops.add(
                    PlannedOp(
                        OpKind.COMPRESS,
                        source.absolutePath,
                        output.absolutePath,
                        members = limited.map { it.absolutePath },
                    ),
                )
            }
        }
        ActionKind.DELETE -> {
            limited.forEach { file ->
                kotlin.coroutines.coroutineContext.ensureActive()
                ops.add(PlannedOp(OpKind.DELETE, file.absolutePath, ""))
            }
        }
        ActionKind.EXTRACT -> {
            limited.forEach { file ->
                kotlin.coroutines.coroutineContext.ensureActive()
                // The archive is skipped when a path named after its base name already exists in
                // the destination. The planned op targets the destination folder itself.
                val targetName = getFileBaseName(file.name)
                val target = File(destination!!, targetName)
                if (target.exists()) {
                    skipped.add(SkippedItem(file.absolutePath, SkipReason.ALREADY_THERE))
                } else {
                    ops.add(PlannedOp(OpKind.EXTRACT, file.absolutePath, destination.absolutePath))
                }
            }
        }
        ActionKind.ADD_TAG -> {
            limited.forEach { file ->
                kotlin.coroutines.coroutineContext.ensureActive()
                // A file that already carries the tag is skipped.
                if (tagsByPath[file.absolutePath].orEmpty().any { it.id == action.template }) {
                    skipped.add(SkippedItem(file.absolutePath, SkipReason.ALREADY_THERE))
                } else {
                    ops.add(PlannedOp(OpKind.TAG, file.absolutePath, action.template))
                }
            }
        }
    }
    // The reported total is the matching count before the 2000 cap, so it includes files skipped
    // for LIMIT.
    return RulePlan(rule.id, ops, matching.size, skipped)
}
