/*
 * Lets other apps open vault items through content URIs whose last path segment is an item id.
 * Name, size and MIME type come from the repository's record for that id. An open hands out a
 * proxy descriptor, and its callbacks run on a single background thread that starts lazily.
 * Insert, update and delete change nothing and report null or 0.
 */
package com.elmedor.fylofilemanager.data.vault

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.storage.StorageManager
import android.provider.OpenableColumns
import java.io.FileNotFoundException
import unnamed.MediaStoreSync
import unnamed.MimeTypes
import unnamed.VaultItem

/**
 * Serves vault items read-only over content:// URIs. Reads go through a
 * proxy file descriptor, so the contents are decrypted on demand in this
 * process.
 */
class VaultContentProvider : ContentProvider() {

    /** Started on first use; runs the proxy file descriptor callbacks. */
    private val handlerThread by lazy {
        HandlerThread("vault-fd").apply { start() }
    }

    private val handler by lazy { Handler(handlerThread.looper) }

    /**
     * Built on first use rather than in onCreate. requireNotNull throws if the provider has no
     * context at that point.
     */
    private val repository by lazy {
        val providerContext = requireNotNull(context)
        VaultRepository(providerContext, MediaStoreSync(providerContext))
    }

    /**
     * Does no setup, so the thread, handler and repository are created only when a request first
     * needs them.
     */
    override fun onCreate() = true

    override fun getType(uri: Uri): String? = findItem(uri)?.let {
        MimeTypes.forFileName(it.name)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val item = findItem(uri) ?: return null
        // A null projection yields two columns: display name and size.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns)
        // Fills a single row in projection order, with null for any column other than name and
        // size. For example, a projection of display name and mime type gives the name and null.
        cursor.addRow(
            columns.map { column ->
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> item.name
                    OpenableColumns.SIZE -> item.sizeBytes
                    else -> null
                }
            }.toTypedArray<Any?>()
        )
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than exactly "r", such as "rw" or "rt", throws IllegalArgumentException.
        require(mode == "r") { "Vault items are read-only." }
        val item = findItem(uri) ?: throw FileNotFoundException("Unknown vault item.")
        val storageManager = requireNotNull(context).getSystemService(StorageManager::class.java)
            ?: throw FileNotFoundException("Storage manager unavailable.")
        val source = repository.fileFor(item.id)
        val cipher = VaultCipher()
        // Only the segmented format can be read at arbitrary offsets; legacy
        // files have to be converted before they can be served.
        if (!cipher.isSegmentedFile(source)) {
            throw FileNotFoundException("\"${item.name}\" is in the older vault format and needs converting first.")
        }
        // Ownership of the reader passes to FileCallback, which closes it when the descriptor is
        // released.
        val reader = cipher.openSegmentedFile(source)
        return storageManager.openProxyFileDescriptor(
            ParcelFileDescriptor.MODE_READ_ONLY,
            FileCallback(reader),
            handler,
        )
    }

    private fun findItem(uri: Uri): VaultItem? {
        val id = uri.lastPathSegment ?: return null
        // lastPathSegment is already decoded, so an id sent as "a%2Fb" arrives as "a/b" and is
        // rejected here.
        if (id.isBlank() || id.contains('/')) return null
        return repository.findItem(id)
    }

    companion object Uris {
        /**
         * For a package named p, the authority is "p.vault".
         */
        fun authorityFor(context: Context) = context.packageName.let { "$it.vault" }

        fun buildUri(context: Context, itemId: String): Uri = Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(authorityFor(context))
            .appendPath(itemId)
            .build()
    }
}
