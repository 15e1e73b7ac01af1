/*
 * Serves file-system queries over a binder interface: it lists a directory through a pipe, opens a
 * file read-only, returns a pipe-delimited stat string and reports the process uid. A null path, a
 * missing or wrong-kind target, or a failed setup step yields null rather than an exception.
 * listDirectory returns the pipe's read end at once while a daemon thread writes the records and
 * then closes the write end, so the caller reads until end of stream. destroy ends the whole
 * process.
 */
package com.elmedor.fylofilemanager.data.shizuku

import android.content.Context
import android.os.ParcelFileDescriptor
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/** File operations served from the Shizuku user-service process. */
class ShizukuFileService : IShizukuFileService.Stub {

    constructor()

    // The context is accepted but not used.
    constructor(context: Context)

    override fun listDirectory(path: String?): ParcelFileDescriptor? {
        if (path == null) return null
        val dir = File(path)
        if (!dir.isDirectory) return null
        val children = dir.listFiles() ?: return null
        // Index 0 is the read end handed to the caller and index 1 is the write end filled by the
        // thread below; if the pipe cannot be created, the method returns null.
        val pipe = runCatching { ParcelFileDescriptor.createPipe() }.getOrNull() ?: return null
        val read = pipe[0]
        val write = pipe[1]
        // Each entry: name, directory flag, size (-1 for directories), last-modified time.
        Thread {
            runCatching {
                DataOutputStream(BufferedOutputStream(FileOutputStream(write.fileDescriptor), BUFFER_SIZE)).use { out ->
                    for (f in children) {
                        val isDir = f.isDirectory
                        out.writeUTF(f.name)
                        out.writeBoolean(isDir)
                        out.writeLong(if (isDir) -1L else f.length())
                        out.writeLong(f.lastModified())
                    }
                }
            }
            // Closing the write end is what signals end of stream. It runs even when writing
            // failed, so the reader is not left waiting.
            runCatching { write.close() }
        }.apply { name = "fylo-shizuku-list"; isDaemon = true }.start()
        return read
    }

    override fun openRead(path: String?): ParcelFileDescriptor? {
        if (path == null) return null
        val file = File(path)
        if (!file.isFile) return null
        return runCatching {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }.getOrNull()
    }

    override fun stat(path: String?): String? {
        if (path == null) return null
        val f = File(path)
        if (!f.exists()) return null
        val isDir = f.isDirectory
        // A 2048-byte file gives "0|2048|" followed by its modified time; a directory gives
        // "1|-1|" followed by its modified time.
        return "${if (isDir) 1 else 0}|${if (isDir) -1L else f.length()}|${f.lastModified()}"
    }

    override fun uid(): Int = android.os.Process.myUid()

    override fun destroy() {
        // Ends the service process.
        exitProcess(0)
    }

    private companion object {
        const val BUFFER_SIZE = 64 * 1024
    }
}
