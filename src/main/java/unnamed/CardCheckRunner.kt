/*
 * Runs a storage self-test as a suspend extension on CardChecker. It fills a hidden scratch
 * directory with 1 MiB blocks, 64 blocks per file, and syncs each file. It then reads every file
 * back and compares each block with a freshly regenerated copy. Progress goes to the callback
 * every eight blocks and at the end of each phase, and the scratch directory is removed in a
 * finally block whatever the outcome.
 */
package unnamed

import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Bytes in one test block.
private const val BLOCK = 1048576L

// Blocks stored in each scratch file.
private const val BLOCKS_PER_FILE = 64L

// Progress is reported every this many blocks.
private const val UI_STEP_BLOCKS = 8L

/**
 * Writes then reads back a scratch area of about [sizeBytes] inside [directory],
 * reporting progress as it goes. The scratch area is deleted on the way out.
 */
internal suspend fun CardChecker.runCardCheck(
    directory: File,
    sizeBytes: Long,
    onProgress: (CardChecker.Progress) -> Unit,
): CardChecker.Result {
    // A hidden scratch directory, wiped before and after each run.
    val work = File(directory, ".FyloCardCheck")
    return try {
        // Removes leftovers from an interrupted run so that stale files never take part in
        // verification.
        work.deleteRecursively()          // fresh run every time
        // mkdirs also returns false when the directory already exists, so isDirectory tells the
        // two apart. error throws IllegalStateException, which still passes through the finally
        // cleanup.
        if (!work.mkdirs() && !work.isDirectory) error("Can't write to this storage.")
        // Round down to whole blocks but keep at least one.
        val filBlocks = max(sizeBytes / BLOCK, 1L)

        // Both buffers are allocated once and reused: during verify the first receives the bytes
        // read and the second the expected bytes.
        val writeBuffer = ByteArray(BLOCK.toInt())
        val verifyBuffer = ByteArray(BLOCK.toInt())

        // --- write -------------------------------------------------------
        val writeStart = System.nanoTime()
        // Sizes are whole blocks, at least one. For example, 200 MiB plus 5 bytes gives 200
        // blocks, written as files of 64, 64, 64 and 8 blocks, with fileIndex ending at 4.
        var written = 0L
        var fileIndex = 0
        while (written < filBlocks) {
            // ensureActive throws CancellationException once the coroutine is cancelled, and the
            // finally still deletes the scratch area.
            currentCoroutineContext().ensureActive()
            // fileIndex ends as the number of files created, which the verify loop uses to rebuild
            // the same names.
            val file = File(work, "block_%05d.bin".format(fileIndex++))
            var inThisFile = 0L
            FileOutputStream(file).use { out ->
                while (inThisFile < BLOCKS_PER_FILE && written < filBlocks) {
                    currentCoroutineContext().ensureActive()
                    // fillBlock gets the global block index, and verify calls it again with the
                    // same index, so the check relies on identical output for an identical index.
                    fillBlock(writeBuffer, written)
                    out.write(writeBuffer)
                    written++
                    inThisFile++
                    if (written % UI_STEP_BLOCKS == 0L || written == filBlocks) {
                        // With 20 blocks, progress fires after blocks 8, 16 and 20.
                        onProgress(
                            CardChecker.Progress(
                                CardChecker.Phase.WRITING,
                                written * BLOCK,
                                filBlocks * BLOCK,
                                elapsedFor(written * BLOCK, writeStart),
                            )
                        )
                    }
                }
                out.flush()
                // Forces this file's data onto the device before the stream closes, so the write
                // timing includes the flush to storage.
                out.fd.sync()
            }
        }
        val writeElapsed = elapsedFor(written * BLOCK, writeStart)

        // --- read back + verify -----------------------------------------
        val verifyStart = System.nanoTime()
        var verified = 0L
        var verifiedBytes = 0L
        var badBlocks = 0L
        var firstBad = -1L
        for (index in 0 until fileIndex) {
            currentCoroutineContext().ensureActive()
            val file = File(work, "block_%05d.bin".format(index))
            // The last file may be short: with 200 blocks, index 3 expects min(64, 200 - 192) = 8.
            val expectedInFile = minOf(BLOCKS_PER_FILE, filBlocks - index * BLOCKS_PER_FILE)
            var inThisFile = 0L
            file.inputStream().use { input ->
                while (inThisFile < expectedInFile) {
                    currentCoroutineContext().ensureActive()
                    val read = readBlock(input, writeBuffer)
                    // Blocks the file is missing are counted as bad after this loop.
                    if (read <= 0) break // file ended early
                    fillBlock(verifyBuffer, verified)
                    // A partial read counts as bad even when its bytes match.
                    val ok = read == BLOCK.toInt() && writeBuffer.contentEquals(verifyBuffer)
                    if (!ok) {
                        badBlocks++
                        if (firstBad < 0) firstBad = verified * BLOCK
                    }
                    // Adds a full block even after a short read, so the byte count keeps step with
                    // verified.
                    verifiedBytes += BLOCK
                    verified++
                    inThisFile++
                    if (verified % UI_STEP_BLOCKS == 0L || verified == filBlocks) {
                        onProgress(
                            CardChecker.Progress(
                                CardChecker.Phase.VERIFYING,
                                verifiedBytes,
                                filBlocks * BLOCK,
                                elapsedFor(verifiedBytes, verifyStart),
                            )
                        )
                    }
                }
            }
            // Blocks missing from a short file count as bad.
            if (inThisFile < expectedInFile) {
                // Records the byte offset of the first missing block.
                if (firstBad < 0) firstBad = verified * BLOCK
                badBlocks += (expectedInFile - inThisFile)
                // Advances past the missing blocks so that later offsets and the final shortfall
                // check stay aligned.
                verified = verified + (expectedInFile - inThisFile)
            }
        }
        // Blocks we never got to read back.
        if (verified < filBlocks) {
            // Any blocks still unaccounted for after all files are counted as bad.
            badBlocks += (filBlocks - verified)
            if (firstBad < 0) firstBad = verified * BLOCK
        }

        val verifyElapsed = elapsedFor(verifiedBytes, verifyStart)
        CardChecker.Result(
            bytesTested = filBlocks * BLOCK,
            badBlocks = badBlocks,
            firstBadOffset = firstBad,
            writeElapsedSeconds = writeElapsed,
            readElapsedSeconds = verifyElapsed,
        )
    } finally {
        // Runs on success, on error and on cancellation.
        work.deleteRecursively()
    }
}
