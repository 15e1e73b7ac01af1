package com.elmedor.fylofilemanager.data.fileops

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.FastIo
import unnamed.FileChangeListener
import unnamed.FileNameValidator
import unnamed.ZipEntrySource

/**
 * Performs file system mutations (rename, create, delete, compress).
 *
 * Every operation runs on [Dispatchers.IO] and returns a [Result] so the caller can
 * surface success/failure without throwing.
 *
 * **Design decisions:**
 * - Rename uses `java.io.File.renameTo()`.
 * - Compress creates a ZIP with relative entry paths and recursive folder contents.
 * - The listener is notified here about renamed and deleted paths.
 */
class FileOperations(
    private val pathListener: FileChangeListener? = null
) {
    suspend fun rename(
        path: String,
        newName: String
    ): Result<String> = withContext(Dispatchers.IO) {

        // require and check failures become a failed Result instead of throwing.
        runCatching { //Result Wrapper

            require(FileNameValidator.isValidName(newName)) { "Invalid name." } //Name Validation

            val old = File(path);            val dest = File(old.parentFile, newName)

            // renameTo's handling of an existing target varies by platform, so an existing target
            // is rejected first.
            check(!dest.exists()) { "\"$newName\" already exists here." }

            check(old.renameTo(dest)) { "Rename failed." }

            // Reached only after a successful rename.
            pathListener?.onMoved(old.absolutePath, dest.absolutePath)
            dest.absolutePath
        }
    }

    /**
     * Creates a new file in [parentDir].
     *
     * @return Absolute path of the created file. The result fails with
     *   [IllegalArgumentException] if [name] is invalid and with [IllegalStateException]
     *   if the file already exists or couldn't be created.
     */
    suspend fun createFile(
        parentDir: String,
        name: String
    ): Result<String> = withContext(Dispatchers.IO) {

        runCatching {

            require(FileNameValidator.isValidName(name)) { "Invalid file name." }

            val file = File(parentDir, name)

            check(!file.exists()) { "A file named \"$name\" already exists." }

            val created = file.createNewFile()

            check(created) { "Couldn't create the file. Storage access may be required." }

            file.absolutePath
        }
    }

    /** Creates a folder in [parentDir]. */
    suspend fun createFolder(
        parentDir: String,
        name: String
    ): Result<String> = withContext(Dispatchers.IO) {

        runCatching {

            require(FileNameValidator.isValidName(name)) { "Invalid folder name." }

            val dir = File(parentDir, name)

            check(!dir.exists()) { "A folder named \"$name\" already exists." }

            val created = dir.mkdirs()

            check(created) { "Couldn't create the folder. Storage access may be required." }

            dir.absolutePath
        }
    }

    /**
     * Deletes one or more files or folders.
     * The result fails if some items couldn't be deleted.
     */
    suspend fun delete(paths: List<String>): Result<Unit> = withContext(Dispatchers.IO) {

        runCatching {

            val files = paths.map { File(it) }
            val allDeleted = FastIo.deleteTrees(files)
            // Existence is rechecked after deleteAll, so partly deleted batches still report what
            // went. Paths that never existed count as deleted too.
            val deletedAbsolutePaths = paths
                .map { File(it).absolutePath }
                .filter { !File(it).exists() }

            // The listener is notified before the failure is raised, so callers learn of partial
            // deletes even when the result fails.
            if (deletedAbsolutePaths.isNotEmpty()) {
                pathListener?.onDeleted(deletedAbsolutePaths)
            }

            if (!allDeleted) {
                error("Some items couldn't be deleted.")
            }
        }
    }

    /**
     * Creates a ZIP archive containing the given [sourcePaths].
     * Directories are added recursively; empty directories become directory entries.
     *
     * @param destDir Directory where the ZIP will be created.
     * @param zipName Desired ZIP file name (`.zip` is appended if missing).
     * @return Absolute path of the created ZIP file.
     */
    suspend fun compressToZip(
        sourcePaths: List<String>,
        destDir: String,
        zipName: String
    ): Result<String> = withContext(Dispatchers.IO) {

        runCatching {

            // "report" becomes "report.zip"; "Backup.ZIP" is kept as is.
            val normalizedZipName = zipName
                .let { if (it.endsWith(".zip", ignoreCase = true)) it else "$it.zip" }
            val zipFileName = normalizedZipName.let { FileNameValidator.uniqueName(destDir, it) }

            val zipFile = File(destDir, zipFileName)
            val sources = buildList {
                sourcePaths.forEach { path ->
                    val source = File(path)
                    // Missing sources are skipped silently rather than failing the whole archive.
                    if (!source.exists()) return@forEach
                    // Entry names are relative to the source's parent, so the source's own name
                    // becomes the top-level entry. For /a/b/docs/x.txt under source /a/b/docs, the
                    // entry is "docs/x.txt".
                    val baseDirectory = source.parentFile
                    source.walkTopDown().forEach { sourceFile ->
                        val entryName = if (baseDirectory == null) {
                            sourceFile.name
                        } else {
                            sourceFile.relativeTo(baseDirectory).path
                        }.replace('\\', '/')

                        when {
                            sourceFile.isDirectory -> {
                                // Only empty folders get their own entry, because non-empty ones
                                // are implied by their files' paths. A folder that can't be listed
                                // (null) is treated as empty.
                                val isEmpty = sourceFile.listFiles().isNullOrEmpty()
                                if (isEmpty) {
                                    add(
                                        ZipEntrySource(
                                            file = sourceFile,
                                            name = "$entryName/",
                                            isDirectory = true
                                        )
                                    )
                                }
                            }
                            sourceFile.isFile -> {
                                add(
                                    ZipEntrySource(
                                        file = sourceFile,
                                        name = entryName,
                                        isDirectory = false
                                    )
                                )
                            }
                        }
                    }
                }
            }

            try {
                FastIo.writeZip(
                    destination = zipFile,
                    entries = sources,
                    cacheDir = File(System.getProperty("java.io.tmpdir") ?: destDir)
                )
            } catch (throwable: Throwable) {
                // A partly written archive is removed before rethrowing, so runCatching still
                // reports the original failure.
                zipFile.delete()
                throw throwable
            }

            zipFile.absolutePath
        }
    }
}
