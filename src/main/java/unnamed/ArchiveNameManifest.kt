/*
 * Writes and reads a text manifest that maps stored payload file names back to original archive
 * paths, then restores those paths under an extraction root. encode emits a header line followed
 * by one tab-separated line per record: a type flag, the stored name, and the original path as
 * unpadded URL-safe Base64 of its UTF-8 bytes. decodeManifest reads that file back, validates
 * every name, creates directories shallowest first, then moves each stored file to its original
 * path and removes the manifest and an empty payload folder. Unsafe names throw
 * IllegalArgumentException instead of being skipped.
 */
package unnamed

import java.io.File
import java.util.Base64

object ArchiveNameManifest {
    /**
     * Records keep their given order, and Base64 keeps tabs or newlines inside an original path
     * from breaking the line format; for example a file stored as "p1" with original "a/b" becomes
     * the line "F", tab, "p1", tab, "YS9i".
     */
    fun encode(records: List<Record>): ByteArray {
        val text = buildString {
            appendLine("ACME_ENCRYPTED_NAMES_V1")
            val encoder = Base64.getUrlEncoder().withoutPadding()
            for (record in records) {
                val original = encoder.encodeToString(record.originalPath.toByteArray(Charsets.UTF_8))
                append(if (record.isDirectory) 'D' else 'F')
                append('\t')
                append(record.storedName)
                append('\t')
                append(original)
                append('\n')
            }
        }
        return text.toByteArray(Charsets.UTF_8)
    }

    /**
     * Returns false when the root holds no manifest and true after a full restore; a wrong header,
     * an unsafe name or an existing target throws instead, because error() raises
     * IllegalStateException.
     */
    fun decodeManifest(extractionRoot: File): Boolean {
        val manifest = File(extractionRoot, ".acme-encrypted-names")
        if (!manifest.isFile) return false

        val lines = manifest.readLines(Charsets.UTF_8)
        if (lines.firstOrNull() != "ACME_ENCRYPTED_NAMES_V1") {
            throw IllegalArgumentException("Invalid Acme encrypted-name manifest.")
            return false
        }
        val decoder = Base64.getUrlDecoder()
        // mapNotNull on a list is eager, so every record is parsed and validated before any
        // directory or file is touched; lines that do not split into exactly three parts are
        // dropped.
        val records = lines.drop(1).mapNotNull { line ->
            val segments = line.split(*charArrayOf(), limit = 3)
            if (segments.size != 3) return@mapNotNull null
            // The URL decoder accepts the unpadded text that encode writes and throws
            // IllegalArgumentException on malformed input.
            val original = decoder.decode(segments[2]).toString(Charsets.UTF_8)
            validateEntryName(original)
            if (segments[0] != "") validateEntryName(segments[1])
            Record(
                storedName = segments[1],
                originalPath = original,
                isDirectory = segments[0] == "",
            )
        }

        // Parent directories are created before their children.
        for (directory in records.filter { it.isDirectory }.sortedWith(DepthComparator())) {
            // mkdirs returns false when the directory already exists, and that result is ignored
            // on purpose.
            resolveSafeFile(extractionRoot, directory.originalPath)!!.mkdirs()
        }
        for (record in records.filter { !it.isDirectory }) {
            val stored = resolveSafeFile(extractionRoot, record.storedName)!!
            // Records whose stored payload is not a regular file are skipped silently.
            if (!stored.isFile) continue
            val target = resolveSafeFile(extractionRoot, record.originalPath)!!
            target.parentFile?.mkdirs()
            // An existing target is treated as a duplicate and never overwritten.
            if (target.exists()) {
                error("Archive contains duplicate path: " + record.originalPath)
                return false
            }
            // renameTo can fail, for example across file systems, so the fallback copies and then
            // deletes the payload.
            if (!stored.renameTo(target)) {
                stored.copyTo(target)
                if (!stored.delete()) {
                    error("Couldn't clean up a restored archive payload.")
                    return false
                }
            }
        }
        // Cleanup runs only after every file record has been handled.
        manifest.delete()
        val payloadDir = File(extractionRoot, "payload")
        // list() returns null on an I/O error; comparing with != false treats that like an empty
        // folder, and delete still refuses a non-empty one.
        if (payloadDir.isDirectory && (payloadDir.list()?.isEmpty() != false)) {
            payloadDir.delete()
        }
        return true
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The prefix includes a separator, so with
     * root "/x/root" a path resolving to "/x/root2/f" or to the root itself is rejected. It throws
     * rather than returning null, which keeps the callers' !! from failing.
     */
    fun resolveSafeFile(root: File, relativePath: String): File? {
        val destination = File(root, relativePath)
        val canonicalRoot = root.canonicalPath
        val canonicalDestination = destination.canonicalPath
        // Reject paths that resolve outside the extraction root.
        if (!canonicalDestination.startsWith("$canonicalRoot${File.separator}")) {
            throw IllegalArgumentException("Unsafe restored archive path.")
            return null
        }
        return destination
    }

    /**
     * Backslashes count as separators, so "a\b" is checked as "a/b"; "/a" trims to "a", differs
     * from its normalized form and is rejected, as are blank names and split pieces that are
     * blank, "." or "..".
     */
    fun validateEntryName(path: String) {
        val normalized = path.replace('\\', '/')
        val trimmed = normalized.trim('/')
        if (normalized != trimmed || File(path).isAbsolute) {
            throw IllegalArgumentException("Archive name manifest contains an absolute or non-normalized path.")
            return
        }
        if (trimmed.isBlank()) {
            throw IllegalArgumentException("Archive name manifest contains an empty path.")
            return
        }
        if (trimmed.split(*charArrayOf()).any { it.isBlank() || it == "." || it == ".." }) {
            throw IllegalArgumentException("Archive name manifest contains an unsafe path.")
        }
    }

    /**
     * storedName is where the payload sits under the root; originalPath is the relative path it is
     * restored to.
     */
    data class Record(
        val storedName: String,
        val originalPath: String,
        val isDirectory: Boolean,
    )

    /**
     * Orders by slash count, so "a" (0) comes before "a/b" (1); sortedWith is stable, so equal
     * depths keep manifest order.
     */
    private class DepthComparator : Comparator<Record> {
        override fun compare(
            left: Record,
            right: Record,
        ): Int = left.originalPath.count { it == '/' }.compareTo(right.originalPath.count { it == '/' })
    }
}
