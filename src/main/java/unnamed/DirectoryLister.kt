package unnamed

import java.io.File

/**
 * A way to reach folders the app can't read directly (Shizuku, root). [StorageRepository] asks it
 * for the paths it [canAccess].
 */
interface DirectoryLister {
    val isAvailable: Boolean
    val isConnected: Boolean

    fun canAccess(path: String): Boolean

    /** A local file with the entry's bytes, or null when it can't be had. */
    fun openLocalFile(entry: FileEntry): File?

    fun stat(path: String): FileEntry?

    fun listDirectory(path: String): FolderListing?
}
