/*
 * Copies every planned new and updated file from the plan's source folder into its target, then
 * optionally runs a caller-supplied check on the plan's deletion list. Each file is streamed in
 * 256 KiB chunks into a hidden temp file beside its destination, synced, given the source's
 * modification time and then renamed into place. A file that fails is counted and skipped, while
 * cancellation cleans up and stops the whole run.
 */
package unnamed

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Execute a previously-built plan. [verifyFn] is called with the plan's
 * deletion list only when [verify] is set and that list is not empty; its
 * result is reported as the verify failure count.
 */
suspend fun CoroutineScope.FolderMirrorRun(
    plan: FolderPlan,
    verify: Boolean,
    verifyFn: suspend (List<String>) -> Int,
    onProgress: (bytesDone: Long, bytesTotal: Long) -> Unit
): FolderRunResult {
    val expectedBytes = plan.bytesToCopy
    val src = File(plan.sourceDir)
    val dst = File(plan.targetDir)
    var failed = 0
    val copiedPaths = mutableListOf<String>()
    val buf = ByteArray(256 * 1024)
    // Running byte count across all files, so each progress call reports the cumulative total
    // rather than per-file bytes.
    var totalBytes = 0L

    for (entry in plan.toCopy + plan.toUpdate) {
        coroutineContext.ensureActive()
        val srcFile = File(src, entry.relativePath)
        val dstFile = File(dst, entry.relativePath)
        // A destination with no parent is skipped without counting as a failure.
        val dstParent = dstFile.parentFile ?: continue
        // Written to a hidden temp file beside the target, then moved into place.
        val tmp = File(dstParent, ".${dstFile.name}.fylo-sync")
        try {
            if (!dstParent.isDirectory && !dstParent.mkdirs()) throw IllegalStateException("No folder")
            srcFile.inputStream().use { inp ->
                tmp.outputStream().use { out ->
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = inp.read(buf)
                        if (read < 0) break
                        out.write(buf, 0, read)
                        totalBytes += read
                        onProgress(totalBytes, expectedBytes)
                    }
                    out.fd.sync()
                }
            }
            // Stamping the source time makes a later plan see matching size and time, so the file
            // counts as unchanged.
            tmp.setLastModified(srcFile.lastModified())
            val renamed = tmp.renameTo(dstFile)
            // If the first move fails, the existing target is deleted and the move retried once; a
            // second failure marks the entry failed.
            if (!renamed) {
                dstFile.delete()
                if (!tmp.renameTo(dstFile)) throw IllegalStateException("Not moved into place")
            }
            copiedPaths.add(dstFile.absolutePath)
        } catch (e: CancellationException) {
            tmp.delete()
            throw e
        } catch (e: Exception) {
            tmp.delete()
            failed += 1
        }
    }

    var verifyFailed = 0
    if (verify && plan.toDelete.isNotEmpty()) {
        verifyFailed = verifyFn(plan.toDelete)
    }

    return FolderRunResult(
        copied = copiedPaths.size,
        verifyFailed = verifyFailed,
        failed = failed,
        copiedTargetPaths = copiedPaths
    )
}
