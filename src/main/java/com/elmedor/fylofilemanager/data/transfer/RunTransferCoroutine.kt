/*
 * Copies each source/destination pair on a pool of IO workers while a separate ticker publishes
 * aggregate progress every 50 ms. The pieces share state through atomics: workers claim pairs from
 * a shared index, add copied bytes to the total and per-file counters, and record per-file state
 * codes that the ticker tallies. Cancellation is polled through the shared flag. Only after every
 * worker has finished is the ticker cancelled and onComplete called.
 */
package com.elmedor.fylofilemanager.data.transfer

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicIntegerArray
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref.BooleanRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import unnamed.FastIo

private suspend fun CoroutineScope.runTransferCoroutine(
    pairs: ArrayList<Pair<File, File>>,
    bytesCopied: AtomicLong,
    progress: TransferManager.Progress,
    manager: TransferManager,
    jobId: String,
    activeFile: AtomicReference<String>,
    fileDone: AtomicLongArray,
    fileStates: AtomicIntegerArray,
    cancel: BooleanRef,
    onComplete: () -> Unit,
) {
    // Publishes progress until the workers are done; cancelled below.
    val ticker = launch {
        while (true) {
            delay(50)
            val done = bytesCopied.get()
            // Each tick rescans the whole state array once per code 0 to 4, so the cost grows with
            // the number of pairs.
            val counts = IntArray(5) { code -> (0 until fileStates.length()).count { fileStates.get(it) == code } }
            manager.publishProgress(progress, TransferProgress(jobId, activeFile.get(), done, counts[2], pairs.size, counts[1], counts[3], counts[4], counts[0]))
        }
    }

    // Workers pull the next pending pair from a shared index.
    val next = AtomicInteger(0)
    val workers = (1..FastIo.scatterThreadCount(pairs.size)).map {
        launch(Dispatchers.IO) {
            while (!cancel.element) {
                // getAndIncrement hands each index to exactly one worker, so no pair is copied
                // twice, and every worker stops once the index passes the end.
                val idx = next.getAndIncrement()
                if (idx >= pairs.size) break
                val (source, dest) = pairs[idx]
                if (cancel.element) break
                val fileLength = source.length()
                // Workers set 1 when a copy starts, 2 on success and 3 on failure; code 4 is never
                // set here.
                fileStates.set(idx, 1)
                activeFile.set(source.name)
                try {
                    FastIo.copyFileFast(source, dest, { cancel.element }) { delta ->
                        bytesCopied.addAndGet(delta); fileDone.addAndGet(idx, delta); fileStates.set(idx, 1)
                    }
                    fileStates.set(idx, 2)
                } catch (t: Throwable) {
                    // On cancellation the loop exits without cleanup, so the file keeps state 1
                    // and the partial destination stays.
                    if (t is kotlinx.coroutines.CancellationException || cancel.element) break
                    if (dest.exists()) dest.delete()
                    // Adds the bytes the failed copy never delivered, so the total still reaches
                    // the sum of the lengths: a 1000-byte file failing after 400 adds 600.
                    bytesCopied.addAndGet(fileLength - fileDone.get(idx)); fileDone.set(idx, fileLength); fileStates.set(idx, 3)
                }
            }
        }
    }
    workers.joinAll()
    // Cancelling the ticker only after joinAll keeps progress flowing for the whole run, but no
    // final snapshot is published here.
    ticker.cancel()
    onComplete()
}
