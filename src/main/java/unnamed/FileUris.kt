package unnamed

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands files to other apps (view, open with, share) through content URIs, and sends the user to
 * the system screens that grant storage access.
 */
object FileUris {
    /** A content URI other apps can read: the document's own URI, or the FileProvider's for a path. */
    fun uriOf(context: Context, entry: FileEntry): Uri =
        if (entry.source == EntryKind.SAF || entry.path.startsWith("content://")) {
            Uri.parse(entry.path)
        } else {
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(entry.path))
        }

    private fun mimeTypeOf(entry: FileEntry): String =
        entry.mimeType
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(entry.name.substringAfterLast('.', "").lowercase())
            ?: "*/*"

    private fun viewIntent(context: Context, entry: FileEntry): Intent =
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uriOf(context, entry), mimeTypeOf(entry))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

    /** Starts [intent] from any context; false when no app takes it or the file can't be offered. */
    private fun start(context: Context, intent: () -> Intent): Boolean =
        try {
            context.startActivity(intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        } catch (_: SecurityException) {
            false
        }

    /** Opens the file in the app the system picks for its type. */
    fun open(context: Context, entry: FileEntry): Boolean = start(context) { viewIntent(context, entry) }

    fun openFile(context: Context, entry: FileEntry): Boolean = open(context, entry)

    fun openWithSystemApp(context: Context, entry: FileEntry): Boolean = open(context, entry)

    fun openWithViewer(context: Context, entry: FileEntry): Boolean = open(context, entry)

    /** Lets the user choose the app that opens the file; false when none can. */
    fun openWith(context: Context, entry: FileEntry): Boolean = start(context) {
        Intent.createChooser(viewIntent(context, entry), null)
    }

    /** Shares the files through the system share sheet; false when there is nothing to share. */
    fun share(context: Context, entries: List<FileEntry>): Boolean {
        val files = entries.filter { !it.isDirectory }
        if (files.isEmpty()) return false
        return start(context) {
            val uris = files.map { uriOf(context, it) }
            val types = files.map { mimeTypeOf(it) }.distinct()
            val type = types.singleOrNull() ?: "*/*"
            val send = if (uris.size == 1) {
                Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.first())
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
            send.setType(type)
            send.clipData = ClipData.newRawUri(null, uris.first()).apply {
                uris.drop(1).forEach { addItem(ClipData.Item(it)) }
            }
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            Intent.createChooser(send, null)
        }
    }

    fun shareFile(context: Context, entries: List<FileEntry>): Boolean = share(context, entries)

    fun shareFile(context: Context, entry: FileEntry): Boolean = share(context, listOf(entry))

    fun shareFiles(context: Context, entries: List<FileEntry>): Boolean = share(context, entries)

    /**
     * Opens the system screen that grants this app access to all files (Android 11+), or the app's
     * settings page before that, where storage permission is granted.
     */
    fun requestAllFilesAccess(context: Context) {
        val packageUri = Uri.fromParts("package", context.packageName, null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (start(context) { Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri) }) return
            if (start(context) { Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION) }) return
        }
        start(context) { Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri) }
    }

    /** Storage access was refused: sends the user where it can still be granted. */
    fun onAccessDenied(context: Context) = requestAllFilesAccess(context)
}
