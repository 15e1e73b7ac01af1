/*
 * Turns an Android share intent into files saved under external storage. extractSharedItems
 * collects stream and clip URIs, drops any this app should not read (its own providers,
 * Android/data and Android/obb, paths outside storage), and names each one with resolveSharedItem;
 * if none are left, it falls back to the shared text. The folder helpers list visible, unlocked
 * subfolders, walk up to the nearest usable ancestor, and keep the last chosen folder in the
 * "share_receiver" preferences. saveSharedItems then copies the items into the chosen folder on
 * the IO dispatcher, reporting progress and returning counts.
 */
package unnamed

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.IntentCompat
import androidx.core.content.edit
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Matches ASCII control characters U+0000–U+001F and the characters \ / : * ? " < > |, each of
 * which sanitizeName replaces with an underscore.
 */
val illegalCharsPattern = Regex("[\\u0000-\\u001f\\\\/:*?\"<>|]")

// external storage

// device's external storage root
fun getExternalStorage(): File = Environment.getExternalStorageDirectory()

// picks a name that doesn't exist yet by tacking " (n)" onto the base before the extension
fun nextAvailableFile(folder: File, name: String): File {
    val first = File(folder, name)
    if (!first.exists()) return first
    // A dot counts as the extension separator only past the first character, so ".nomedia" becomes
    // ".nomedia (1)" and "a.tar.gz" becomes "a.tar (1).gz".
    val ext = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
    val base = name.substring(0, ext)
    val extension = name.substring(ext)
    for (i in 1..9_999) {
        val candidate = File(folder, "$base ($i)$extension")
        if (!candidate.exists()) return candidate
    }
    return File(folder, "$base ${System.currentTimeMillis()}$extension") // 9 999 taken? so be it
}

fun ensureExtension(name: String, mimeType: String?): String {
    if (mimeType == null) return name
    // An extension counts only when the last dot is neither the first nor the last character, so
    // "report." or ".bashrc" still get one appended, e.g. "photo" with image/jpeg becomes
    // "photo.jpg".
    val hasExtension = name.lastIndexOf('.').let { it in 1 until name.length - 1 }
    if (hasExtension) return name
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: return name
    return "$name.$extension" // the name given has no extension of its own so tack one on
}

fun isVisibleFolder(file: File): Boolean = file.isDirectory && !file.name.startsWith('.')

fun isInLockedFolder(locked: Set<String>, file: File): Boolean = isUnderLocked(file.absolutePath, locked)

/**
 * The Android folder is hidden only while the listed folder is the storage root itself; deeper
 * folders named Android stay visible.
 */
fun isAndroidFolder(isRoot: Boolean, file: File): Boolean = isRoot && file.name.equals("Android", ignoreCase = true)

fun toFileEntry(file: File): FileEntry = FileEntry(
    id = file.absolutePath, name = file.name, path = file.absolutePath, parentPath = file.parent,
    isDirectory = file.isDirectory, sizeBytes = 0L, lastModified = file.lastModified(), mimeType = null,
    category = FileCategory.FOLDER, isHidden = file.name.startsWith('.'),
)

// file naming

fun uniqueFile(destination: File, name: String): File = nextAvailableFile(destination, name)

/**
 * Dots are stripped between two whitespace trims, so " . name . " ends as "name"; the result can
 * be empty, and callers supply their own fallback.
 */
fun sanitizeName(raw: String): String = raw
    .replace(illegalCharsPattern, "_")
    .trim()
    .trim { ch -> ch == '.' }
    .trim()

/**
 * Only builds the Downloads/Fylo path; saveSharedItems creates the folder when it is first used.
 */
fun getFyloFolder(): File {
    val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    return File(downloads, "Fylo")
}

/**
 * file URIs are read straight from disk, and any other scheme asks the content resolver for
 * display name and size; a size of -1 marks it as unknown.
 */
fun resolveSharedItem(context: Context, uri: Uri, index: Int): ShareItem.UriItem {
    var queriedName: String? = null
    var queriedSize = -1L
    if (uri.scheme.equals("file", ignoreCase = true)) {
        val file = File(uri.path.orEmpty())
        queriedName = file.name
        queriedSize = file.length()
    } else {
        // whatever was read before a failure is kept
        runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    queriedName = nameIndex.takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getString)
                    queriedSize = sizeIndex.takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getLong) ?: -1L
                }
            }
        }
    }
    // The name falls back from the queried display name to the URI's last segment to a 1-based
    // label, so index 0 gives "Shared file 1".
    val name = queriedName.orEmpty().let(::sanitizeName).takeIf { it.isNotEmpty() }
        ?: uri.lastPathSegment?.substringAfterLast('/')?.let(::sanitizeName)?.takeIf { it.isNotEmpty() }
        ?: "Shared file ${index + 1}"
    // Generic or blank types are treated as unknown, so no misleading extension is appended and
    // the type is guessed from the name instead.
    val mimeType = runCatching { context.contentResolver.getType(uri) }.getOrNull()
        ?.takeIf { it.isNotBlank() && it != "*/*" && it != "application/octet-stream" }
    val resolvedName = truncateName(ensureExtension(name, mimeType))
    val resolvedMime = mimeType ?: MimeTypes.forFileName(resolvedName).takeIf { it != "*/*" }
    return ShareItem.UriItem(uri = uri, name = resolvedName, size = queriedSize.takeIf { it >= 0 } ?: -1L, mimeType = resolvedMime)
}

fun truncateName(name: String): String {
    // Names are capped at 200 UTF-8 bytes rather than 200 characters.
    if (name.toByteArray(Charsets.UTF_8).size <= 200) return name
    // The extension is kept intact only when its dot is not the first character and it is at most
    // 16 characters including the dot; otherwise the whole name is truncated as one piece.
    val dot = name.lastIndexOf('.').takeIf { it > 0 && name.length - it <= 16 } ?: name.length
    val extension = name.substring(dot)
    val budget = 200 - extension.toByteArray(Charsets.UTF_8).size
    val kept = buildString {
        var used = 0
        var pos = 0
        while (pos < dot) {
            val cp = name.codePointAt(pos)
            // These are the UTF-8 encoded lengths of a code point, so the byte budget can be
            // counted without encoding the name again.
            val cpBytes = when {
                cp < 0x80 -> 1
                cp < 0x800 -> 2
                cp < 0x10000 -> 3
                else -> 4
            }
            // Stops on a whole code point so a surrogate pair is never split; e.g. 300 ASCII
            // letters plus ".pdf" keep 196 letters, giving 200 bytes.
            if (used + cpBytes > budget) break
            appendCodePoint(cp); used += cpBytes; pos += Character.charCount(cp)
        }
    }.trim().ifEmpty { "file" }
    return kept + extension
}

/**
 * The storage root itself maps to rootLabel, "<root>/DCIM/x" becomes "DCIM/x", and paths outside
 * storage come back unchanged.
 */
fun relabelRoot(path: String, rootLabel: String): String {
    val root = getExternalStorage().absolutePath.trimEnd('/')
    if (path.trimEnd('/') == root) return rootLabel
    return if (path.startsWith("$root/")) path.removePrefix("$root/") else path
}

fun isRestrictedDocument(authority: String, uri: Uri): Boolean {
    // Only documents from the external storage provider are checked; every other authority counts
    // as unrestricted here.
    if (!authority.equals("com.android.externalstorage.documents", ignoreCase = true)) return false
    val ids = listOfNotNull(
        runCatching { DocumentsContract.getDocumentId(uri) }.getOrNull(),
        runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull(),
    )
    if (ids.isEmpty()) return true // can't resolve the target -> treat as restricted
    // Document ids take the form "volume:relative/path", and the part after the first colon is
    // checked; an id without a colon gives "", which is not restricted.
    return ids.any { isRestrictedPath(it.substringAfter(':', "")) }
}

fun isRestrictedPath(relative: String): Boolean {
    val parts = ArrayDeque<String>()
    // "." and ".." are resolved first, so "DCIM/../Android/data/x" still counts as Android/data; a
    // ".." above the start is dropped.
    for (s in relative.split('/')) when (s) { "", "." -> {}; ".." -> { if (parts.isNotEmpty()) parts.removeLast() }; else -> parts.add(s) }
    // At least two segments are needed: "Android/obb" is restricted, but "Android" alone is not.
    return parts.size >= 2 && parts[0].equals("Android", ignoreCase = true) &&
        (parts[1].equals("data", ignoreCase = true) || parts[1].equals("obb", ignoreCase = true))
}

fun isInExternalStorage(path: String): Boolean = isWithinFolder(path, getExternalStorage().absolutePath)

/**
 * The check is purely by text; the "/" boundary keeps "/a/bc" from counting as inside "/a/b", and
 * trailing slashes are ignored.
 */
fun isWithinFolder(path: String, folder: String): Boolean {
    val root = folder.trimEnd('/')
    return path.trimEnd('/') == root || path.startsWith("$root/")
}

fun isUnderLocked(path: String, locked: Set<String>): Boolean = locked.any { isWithinFolder(path, it) }

// is this authority served by our own app? same package (or a sub-authority of it), or a provider that resolves to our package
fun isOwnAuthority(context: Context, authority: String): Boolean {
    val own = context.packageName.lowercase()
    val lc = authority.lowercase() // cheap same-package fast-path
    if (lc == own || lc.startsWith("$own.")) return true
    // A provider that can't be resolved, or whose lookup throws, is treated as not ours.
    return runCatching { context.packageManager.resolveContentProvider(authority, 0) }.getOrNull()?.packageName == context.packageName
}

/**
 * Only content and file schemes can pass; any other scheme, or none, is rejected.
 */
fun isAccessibleUri(context: Context, uri: Uri): Boolean = when (uri.scheme?.lowercase()) {
    ContentResolver.SCHEME_CONTENT -> {
        val authority = uri.authority.orEmpty().substringAfterLast('@') // strip a userinfo prefix if any
        authority.isNotEmpty() && !isOwnAuthority(context, authority) && !isRestrictedDocument(authority, uri)
    }
    ContentResolver.SCHEME_FILE -> isSharableFile(uri.path) // same filesystem, so the same restricted-tree carve-out
    else -> false
}

// file:// path we're OK with sharing? inside external storage, no symlink sneaking the path out (canonicalize so a child symlink pointing outside doesn't slip the startsWith), not under the restricted Android/data|obb tree, and an existing plain file not a dir
fun isSharableFile(path: String?): Boolean {
    if (path.isNullOrEmpty()) return false
    val root = runCatching { File(getExternalStorage().path).canonicalFile }.getOrNull() ?: return false
    val file = runCatching { File(path).canonicalFile }.getOrNull() ?: return false
    // The trailing slash makes the storage root itself fail this test, leaving only entries
    // beneath it.
    if (!file.path.startsWith("${root.path.trimEnd('/')}/")) return false
    if (isRestrictedPath(file.path.removePrefix("${root.path.trimEnd('/')}/"))) return false
    // Checked on the canonical file, so a symlink counts by what it points to, and folders and
    // missing paths are refused.
    return file.isFile
}

fun listShareableFiles(folder: String, locked: Set<String>): List<FileEntry> {
    val isRoot = folder.trimEnd('/') == getExternalStorage().absolutePath.trimEnd('/')
    // A folder that cannot be read yields an empty list instead of an error.
    val listed = runCatching { File(folder).listFiles() }.getOrNull() ?: return emptyList() // listFiles returns null when it can't read the dir
    // isVisibleFolder keeps only directories, so files never appear; names are sorted without
    // regard to case.
    return listed.asSequence()
        .filter(::isVisibleFolder)
        .filterNot { isAndroidFolder(isRoot, it) } // the Android folder is hidden at the storage root
        .filterNot { isInLockedFolder(locked, it) }
        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        .map(::toFileEntry)
        .toList()
}

fun findNearestUnlocked(path: String, locked: Set<String>): String {
    // A path outside storage starts as null and goes straight to the root. With locked
    // {"<root>/A"}, "<root>/A/B" climbs to "<root>/A", which is still locked, and ends at
    // "<root>".
    var cur = path.takeIf { isInExternalStorage(it) }
    while (cur != null) {
        if (!isUnderLocked(cur, locked) && File(cur).isDirectory) return cur
        cur = parentFolderInStorage(cur)
    }
    // Reached when the climb passes the root, so the root is returned even if it is locked.
    return getExternalStorage().absolutePath
}

fun parentFolderInStorage(path: String): String? {
    // Returning null at the storage root is what ends the climb in findNearestUnlocked.
    if (path.trimEnd('/') == getExternalStorage().absolutePath.trimEnd('/')) return null
    val parent = File(path).parent ?: return null
    return parent.takeIf(::isInExternalStorage)
}

fun extractSharedItems(context: Context, intent: Intent, fallbackName: String): List<ShareItem> {
    val ures = LinkedHashMap<String, Uri>()
    // Keyed by string form so a URI sent both as EXTRA_STREAM and in clip data is saved once, in
    // first-seen order.
    fun add(u: Uri?) { if (u != null && u.toString() !in ures) ures[u.toString()] = u }
    // stream, clip, or both (senders are inconsistent).
    // each read is guarded on its own so a failing one doesn't stop the others
    runCatching { add(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)) }
    runCatching { IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.forEach(::add) }
    runCatching { intent.clipData?.let { cd -> for (i in 0 until cd.itemCount) add(cd.getItemAt(i)?.uri) } }
    // only URIs that pass isAccessibleUri
    val files = ures.values.filter { isAccessibleUri(context, it) }.mapIndexed { i, u -> resolveSharedItem(context, u, i) }
    if (files.isNotEmpty()) return files // real file(s) shared
    // otherwise fall back to shared plain text, saved as a .txt
    val text = runCatching { intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString() }.getOrNull()
    if (text.isNullOrBlank()) return emptyList()
    val subject = runCatching { intent.getStringExtra(Intent.EXTRA_SUBJECT) }.getOrNull()
        ?.let(::sanitizeName)?.takeIf { it.isNotEmpty() }
    // The subject is preferred, then the sanitized fallbackName, then "Shared text".
    val padRes = subject ?: sanitizeName(fallbackName).ifEmpty { "Shared text" }
    return listOf(ShareItem.TextItem(text = text, name = truncateName("$padRes.txt")))
}

fun saveLastFolder(context: Context, folder: String) {
    context.getSharedPreferences("share_receiver", Context.MODE_PRIVATE).edit { putString("last_folder", folder) }
}

fun getLastFolder(context: Context, locked: Set<String>): String {
    val saved = context.getSharedPreferences("share_receiver", Context.MODE_PRIVATE).getString("last_folder", null)
    // A remembered folder is dropped if it is now outside storage, locked, or no longer a
    // directory.
    return saved.takeIf { it != null && isInExternalStorage(it) && !isUnderLocked(it, locked) && File(it).isDirectory }
        ?: getFyloFolder().absolutePath // first launch / no sane memory -> still land in Downloads/Fylo
}

suspend fun saveSharedItems(
    context: Context,
    items: List<ShareItem>,
    destination: File,
    onProgress: (index: Int, fraction: Float) -> Unit,
): ImportResult = withContext(Dispatchers.IO) {
    if (!destination.isDirectory) destination.mkdirs()
    // Creation is re-checked, and if the folder still doesn't exist the result reports zero saved
    // out of all requested.
    if (!destination.isDirectory) return@withContext ImportResult(0, items.size, destination.absolutePath)
    // Byte-based progress is used only when every item has a positive size; e.g. sizes 100 and 300
    // give 400, and 50 bytes into the second item gives (100+50)/400 = 0.375.
    val totalBytes = items.takeIf { it.all { item -> item.size > 0L } }?.sumOf { it.size } ?: -1L
    var completedBytes = 0L
    var lastIndex = -1; var lastFraction = -1f
    fun progress(index: Int, currentBytes: Long) {
        val fraction = if (totalBytes > 0) {
            ((completedBytes + currentBytes).toDouble() / totalBytes).toFloat().coerceIn(0f, 1f) // bytes across the whole batch
        } else {
            // Without a byte total, progress counts whole items, e.g. index 1 of 3 gives 0.33.
            index.toFloat() / maxOf(items.size, 1)
        }
        // Repeats for the same item that move by less than 1% are skipped; a new index is always
        // reported.
        if (index == lastIndex && fraction - lastFraction < 0.01f) return
        lastIndex = index; lastFraction = fraction
        onProgress(index, fraction)
    }
    val savedPaths = mutableListOf<String>()
    for ((index, item) in items.withIndex()) {
        // The CancellationException thrown here is caught by runCatching and re-thrown below after
        // the partial file is removed.
        ensureActive()
        // The name is reserved before writing, and any failure deletes the file so no partial copy
        // is left.
        val target = uniqueFile(destination, item.name)
        val written = runCatching {
            when (item) {
                is ShareItem.UriItem -> context.contentResolver.openInputStream(item.uri)
                    ?.use { input ->
                        target.outputStream().use { output ->
                            val buf = ByteArray(256 * 1024)
                            var total = 0L
                            while (true) {
                                ensureActive()
                                // Progress is reported after each 256 KiB read, then throttled by
                                // progress().
                                val n = input.read(buf); if (n < 0) break; output.write(buf, 0, n); total += n; progress(index, total)
                            }
                        }
                    }
                    ?: throw IllegalStateException("The sending app didn't hand this file over.")

                is ShareItem.TextItem -> {
                    target.writeText(item.text, Charsets.UTF_8)
                }
            }
        }
        if (written.isSuccess) savedPaths += target.absolutePath
        else {
            val error = written.exceptionOrNull()
            if (error is CancellationException) { target.delete(); throw error }
            target.delete()
        }
        // The declared size is added even for a failed item, so completedBytes stays in step with
        // totalBytes.
        completedBytes += item.size.coerceAtLeast(0L)
        // After the last item this reports index equal to items.size.
        progress(index + 1, 0L)
    }
    // Only saved files are passed to the media scanner, and a scanner failure is ignored.
    if (savedPaths.isNotEmpty()) runCatching { MediaScannerConnection.scanFile(context, savedPaths.toTypedArray(), null, null) }
    // A savedCount below requestedCount shows that some items failed.
    ImportResult(savedCount = savedPaths.size, totalCount = items.size, folderName = destination.absolutePath)
}
