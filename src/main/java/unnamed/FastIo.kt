/*
 * Provides file helpers for copying with progress, deleting directory trees and building ZIP
 * archives in parallel. collectFiles walks a tree without following symbolic links and lists files
 * and directories separately. deleteTrees uses that split to delete files on several IO
 * coroutines, then removes directories deepest first. copyFile tries kernel sendfile before a
 * buffered loop and calls the control callback between chunks. writeZip compresses entries with a
 * ParallelScatterZipCreator that uses a temporary scatter directory and a daemon thread pool, then
 * merges them into one ZIP file.
 */
package unnamed

import android.os.Build
import android.system.ErrnoException
import android.system.Int64Ref
import android.system.Os
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.apache.commons.compress.archivers.zip.DefaultBackingStoreSupplier
import org.apache.commons.compress.archivers.zip.ParallelScatterZipCreator
import org.apache.commons.compress.archivers.zip.Zip64Mode
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream

object FastIo {

    /**
     * Does nothing; it is the default per-path callback for deleteTrees.
     */
    fun checkFile(@Suppress("UNUSED_PARAMETER") file: File) {}

    fun openBuffered(
        wrapInput: (InputStream, Int) -> InputStream,
        file: File,
        entryIndex: Int,
    ): InputStream {
        // A 1 MiB buffer sits under the wrapper, which also receives the entry's position in the
        // writeZip list.
        return wrapInput(BufferedInputStream(FileInputStream(file), 1024 * 1024), entryIndex)
    }

    fun newDaemonThread(counter: AtomicInteger, runnable: Runnable): Thread {
        // Names threads from the shared counter, starting at 1. Daemon threads do not keep the JVM
        // alive.
        return Thread(runnable, "fylo-zip-${counter.incrementAndGet()}").apply { isDaemon = true }
    }

    private fun emptyInputStream(): InputStream = java.io.ByteArrayInputStream(ByteArray(0))

    /**
     * A missing root adds nothing, and a root that is a symbolic link or not a directory is listed
     * as a file. Otherwise an explicit stack walks the tree. Each directory is appended before its
     * contents. Links to directories are listed as files and never entered. A directory whose
     * listFiles returns null is kept but not expanded.
     */
    fun collectFiles(root: File, files: MutableList<File>, directories: MutableList<File>) {
        val rootPath = root.toPath()
        if (!Files.exists(rootPath, LinkOption.NOFOLLOW_LINKS)) return
        if (Files.isSymbolicLink(rootPath) || !root.isDirectory) { files += root; return }
        val pending = ArrayDeque<File>().also { it.addLast(root) }
        while (pending.isNotEmpty()) {
            val directory = pending.removeLast()
            directories += directory
            val children = directory.listFiles() ?: continue
            for (child in children) {
                if (Files.isSymbolicLink(child.toPath()) || !child.isDirectory) files += child else pending.addLast(child)
            }
        }
    }

    fun copyFile(src: File, dst: File, jobControl: () -> Unit, onBytes: (Long) -> Unit) {
        FileInputStream(src).use { input ->
            FileOutputStream(dst).use { output ->
                val size = runCatching { input.channel.size() }.getOrDefault(0L)
                var offset = 0L
                // Copy in the kernel with sendfile where available; the buffered loop below finishes the rest
                if (Build.VERSION.SDK_INT >= 28 && size > 0L) {
                    // sendfile reads at inOffset and advances it without moving the input file
                    // position, so the input channel is repositioned explicitly below.
                    val inOffset = Int64Ref(0L)
                    while (offset < size) {
                        try {
                            jobControl()
                            // Chunks are capped at 8 MiB; a 20 MiB file goes as 8, 8 and 4.
                            val sent = Os.sendfile(output.fd, input.fd, inOffset, min(8L * 1024L * 1024L, size - offset))
                            if (sent <= 0L) break
                            offset += sent
                            onBytes(sent)
                        } catch (error: ErrnoException) {
                            // A failure on the first chunk rewinds the output. Otherwise the
                            // buffered loop resumes at the current offset.
                            if (offset == 0L) runCatching { output.channel.position(0L) }
                            break
                        }
                    }
                }
                // Both positions move to offset so the loop continues after the bytes already
                // sent. Below API 28, or when the size is unknown, offset stays 0.
                input.channel.position(offset)
                output.channel.position(offset)
                val buffer = ByteArray(1024 * 1024)
                // The loop reads to end of stream, so it also copies bytes beyond the size
                // measured at the start.
                while (true) {
                    jobControl()
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    onBytes(n.toLong())
                }
            }
        }
    }

    /**
     * Takes the minimum of 4, the processor count and the entry count, but never less than 1. With
     * 8 processors and 3 files the result is 3; with 0 files it is 1.
     */
    fun scatterThreadCount(entryCount: Int): Int {
        val procs = Runtime.getRuntime().availableProcessors()
        return minOf(4, procs, entryCount).coerceAtLeast(1)
    }

    /**
     * Returns true only when no root exists afterward, checked without following links.
     */
    suspend fun deleteTrees(roots: List<File>, afterDelete: (File) -> Unit = ::checkFile): Boolean {
        val files = mutableListOf<File>()
        val directories = mutableListOf<File>()
        for (root in roots) { coroutineContext.ensureActive(); collectFiles(root, files, directories) }
        if (files.isNotEmpty()) {
            // A shared atomic index gives each worker a distinct file.
            val next = AtomicInteger()
            // coroutineScope returns only after every worker finishes and passes on their failure
            // or cancellation.
            coroutineScope {
                repeat(scatterThreadCount(files.size)) {
                    launch(Dispatchers.IO) {
                        // A file counts as gone if delete succeeds or it no longer exists; only
                        // then is afterDelete called.
                        while (true) { val i = next.getAndIncrement(); if (i >= files.size) break; coroutineContext.ensureActive(); files[i].let { if (it.delete() || !Files.exists(it.toPath(), LinkOption.NOFOLLOW_LINKS)) afterDelete(it) } }
                    }
                }
            }
        }
        // Reversed order puts each child directory before its parent, so parents are already empty
        // when deleted.
        for (directory in directories.asReversed()) { coroutineContext.ensureActive(); if (directory.delete() || !directory.exists()) afterDelete(directory) }
        return roots.all { !Files.exists(it.toPath(), LinkOption.NOFOLLOW_LINKS) }
    }

    fun writeZip(
        destination: File,
        entries: List<ZipEntrySource>,
        cacheDir: File,
        wrapInput: (InputStream, Int) -> InputStream = { input, _ -> input },
    ) {
        // The nanoTime suffix gives each call its own scatter directory, and the finally block
        // removes it.
        val scatterDir = File(cacheDir, "zip-scatter-${System.nanoTime()}").also { it.mkdirs() }
        val scatterThreads = minOf(8, Runtime.getRuntime().availableProcessors()).coerceAtLeast(1)
        val threadCount = AtomicInteger()
        val executor = Executors.newFixedThreadPool(scatterThreads) { runnable ->
            newDaemonThread(threadCount, runnable)
        }
        try {
            val supplier = DefaultBackingStoreSupplier(scatterDir.toPath())
            // A level of -1 is Deflater's default compression.
            val scatterZip = ParallelScatterZipCreator(executor, supplier, -1)
            entries.forEachIndexed { index, entry ->
                val zipEntry = ZipArchiveEntry(entry.name)
                val file = entry.file
                // Directory entries and entries without a file are stored with no data; an
                // existing file still supplies the timestamp.
                if (entry.isDirectory || file == null) {
                    zipEntry.method = ZipArchiveOutputStream.STORED
                    if (file != null) zipEntry.time = file.lastModified()
                    scatterZip.addArchiveEntry(zipEntry) { emptyInputStream() }
                } else {
                    zipEntry.method = ZipArchiveOutputStream.DEFLATED
                    zipEntry.time = file.lastModified()
                    // The supplier runs later on a pool thread, so each file is opened only when
                    // its entry is compressed.
                    scatterZip.addArchiveEntry(zipEntry) {
                        openBuffered(wrapInput, file, index)
                    }
                }
            }
            ZipArchiveOutputStream(destination).use { zip ->
                zip.setUseZip64(Zip64Mode.AsNeeded)
                // writeTo waits for the queued compression tasks and merges their output into the
                // archive.
                scatterZip.writeTo(zip)
            }
        } catch (error: ExecutionException) {
            // Worker failures arrive wrapped. An IOException cause is rethrown as is; any other
            // cause is wrapped with its message or a fallback.
            val cause = error.cause
            throw cause as? IOException ?: IOException(cause?.message ?: "Couldn't create the ZIP", cause)
        } finally {
            // shutdownNow runs on success and failure alike, stopping the pool threads before the
            // scatter files are deleted.
            executor.shutdownNow()
            scatterDir.deleteRecursively()
        }
    }
}
