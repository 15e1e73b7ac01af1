/*
 * Combines several DirectoryLister backends into one: the availability, connection and access
 * flags are true if any member's is. Lookups (openLocalFile, stat, listDirectory) run two passes
 * in list order and return the first non-null result. The first pass covers connected backends;
 * the second covers backends that are not connected but are available. List order sets priority
 * within each pass, but any connected backend beats every unconnected one. describeAll gives one
 * diagnostic line per backend.
 */
package unnamed

import com.elmedor.fylofilemanager.data.shizuku.ShizukuManager
import java.io.File

/**
 * With an empty list, every flag is false and every lookup returns null.
 */
class CompositeBackend(private val backends: List<DirectoryLister>) : DirectoryLister {
    override val isAvailable: Boolean
        get() = backends.any { it.isAvailable }

    override val isConnected: Boolean
        get() = backends.any { it.isConnected }

    override fun canAccess(path: String): Boolean =
        backends.any { it.canAccess(path) }

    fun describeAll(): String =
        backends.joinToString(separator = "\n", transform = ::describeBackend)

    override fun openLocalFile(entry: FileEntry): File? {
        // For example, with [A available but not connected, B connected], B is asked first and A
        // only if B returns null.
        for (backend in backends) {
            if (backend.isConnected == false) continue
            val result = backend.openLocalFile(entry)
            if (result != null) return result
        }
        for (backend in backends) {
            // The second pass skips connected backends because the first pass already asked them,
            // so no backend is queried twice; backends that are neither connected nor available
            // are never asked.
            if (backend.isConnected) continue
            if (backend.isAvailable == false) continue
            val result = backend.openLocalFile(entry)
            if (result != null) return result
        }
        // Null means no eligible backend produced a file; an exception from a backend is not
        // caught here.
        return null
    }

    /**
     * Same two-pass order as openLocalFile.
     */
    override fun stat(path: String): FileEntry? {
        for (backend in backends) {
            if (backend.isConnected == false) continue
            val result = backend.stat(path)
            if (result != null) return result
        }
        for (backend in backends) {
            if (backend.isConnected) continue
            if (backend.isAvailable == false) continue
            val result = backend.stat(path)
            if (result != null) return result
        }
        return null
    }

    /**
     * Same two-pass order as openLocalFile.
     */
    override fun listDirectory(path: String): FolderListing? {
        for (backend in backends) {
            if (backend.isConnected == false) continue
            val result = backend.listDirectory(path)
            if (result != null) return result
        }
        for (backend in backends) {
            if (backend.isConnected) continue
            if (backend.isAvailable == false) continue
            val result = backend.listDirectory(path)
            if (result != null) return result
        }
        return null
    }

    private companion object {
        /**
         * ShizukuManager and RootFileAccess supply their own text. Any other backend shows its
         * class simple name, and its "active" value reports isAvailable, not isConnected.
         */
        private fun describeBackend(backend: DirectoryLister): CharSequence = when (backend) {
            is ShizukuManager -> backend.diagnostics()
            is RootFileAccess -> backend.describe()
            else -> "${backend::class.java.simpleName}: active=${backend.isAvailable}"
        }
    }
}
