package unnamed

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.math.abs

/**
 * Compare a source snapshot against the target to decide what needs doing.
 * Source-canonical: anything the source has that the target lacks (or is older
 * than) gets copied/updated; anything meaningfully newer on the target, or a
 * folder standing where the source has a file, is listed for overwriting;
 * anything only the target has is proposed for deletion.
 */
suspend fun CoroutineScope.FolderMirrorPlan(
    source: String,
    target: String,
    onProgress: (filesChecked: Int) -> Unit
): FolderPlan {
    // Both roots are canonicalised so relative paths from each scan join and compare on resolved
    // locations, and the plan records those resolved paths.
    val src = File(source).canonicalFile
    val dst = File(target).canonicalFile
    val sourceTree = FolderMirror.scanTree(src, onProgress)

    val toCopy = mutableListOf<PlannedFile>()
    val toUpdate = mutableListOf<PlannedFile>()
    val toOverwrite = mutableListOf<PlannedFile>()
    var unchanged = 0

    for ((rel, sFile) in sourceTree) {
        coroutineContext.ensureActive()
        val dstFile = File(dst, rel)
        val planned = PlannedFile(rel, sFile.length())
        when {
            !dstFile.exists() -> toCopy.add(planned)
            // A folder standing where the source has a file cannot be updated in place, so it goes
            // to the overwrite list.
            dstFile.isDirectory -> toOverwrite.add(planned)
            else -> {
                val sMod = sFile.lastModified()
                val dMod = dstFile.lastModified()
                val sizeMatch = dstFile.length() == sFile.length()
                // Modification times within 2 seconds of each other count as equal.
                when {
                    sizeMatch && abs(sMod - dMod) <= 2000L -> {
                        unchanged++
                    }
                    // Equal size with a newer target still counts as unchanged, however large the
                    // gap.
                    sizeMatch && dMod > sMod -> {
                        unchanged++
                    }
                    // Reached only when sizes differ or the source is newer. With different sizes,
                    // sMod 10000 and dMod 12001 is a conflict, but dMod 12000 is an update.
                    dMod > sMod + 2000L -> {
                        // Target is meaningfully newer AND sizes differ — a
                        // conflict, listed for overwriting.
                        toOverwrite.add(planned)
                    }
                    else -> {
                        // Source is newer, or sizes differ without the target
                        // being meaningfully newer — source is canonical, normal update.
                        toUpdate.add(planned)
                    }
                }
            }
        }
    }

    // Anything the target has that the source doesn't.
    val toDelete = mutableListOf<String>()
    // Deletion candidates are absolute target paths, unlike the relative paths in the other lists.
    for ((rel, dFile) in FolderMirror.scanTree(dst) { }) {
        if (rel !in sourceTree) toDelete.add(dFile.absolutePath)
    }

    return FolderPlan(src.path, dst.path, toCopy, toUpdate, toOverwrite, toDelete, unchanged)
}
