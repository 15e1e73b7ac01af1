package unnamed

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The folder sync screen's engine: checks a folder pair, previews the plan and runs it. */
object FolderSyncEngine {

    /** Why a source/target pair can't be synced. */
    enum class PairProblem { SAME, NESTED }

    /** What a run did; [changedPaths] are the target paths written or removed. */
    data class Report(
        val copied: Int,
        val removed: Int,
        val failed: Int,
        val changedPaths: List<String>,
    )

    /** Null when [source] and [target] are two separate folders. */
    fun checkPair(source: String, target: String): PairProblem? {
        val src = File(source).canonicalFile
        val dst = File(target).canonicalFile
        if (src == dst) return PairProblem.SAME
        val srcPath = src.path + File.separator
        val dstPath = dst.path + File.separator
        return if (srcPath.startsWith(dstPath) || dstPath.startsWith(srcPath)) PairProblem.NESTED else null
    }

    suspend fun preview(source: String, target: String, onScanned: (Int) -> Unit): FolderPlan =
        withContext(Dispatchers.IO) { FolderMirrorPlan(source, target, onScanned) }

    /**
     * Runs [plan]. With [removeExtras], [removeExtrasFn] removes the plan's extra files and
     * returns how many are still there afterwards.
     */
    suspend fun run(
        plan: FolderPlan,
        removeExtras: Boolean,
        removeExtrasFn: suspend (List<String>) -> Int,
        onProgress: (Long, Long) -> Unit,
    ): Report = withContext(Dispatchers.IO) {
        val result = FolderMirrorRun(plan, removeExtras, removeExtrasFn, onProgress)
        val removed = if (removeExtras) plan.toDelete.size - result.verifyFailed else 0
        Report(
            copied = result.copied,
            removed = removed,
            failed = result.failed + result.verifyFailed,
            changedPaths = result.copiedTargetPaths + if (removeExtras) plan.toDelete else emptyList(),
        )
    }
}
