package com.elmedor.fylofilemanager.data.fileops

import com.github.junrar.Archive
import com.github.junrar.rarfile.FileHeader
import java.io.Closeable
import java.io.File
import java.io.OutputStream

/** RAR4 reader used when the native UnRAR library isn't loaded; built on junrar. */
class RarArchive(file: File, password: String? = null) : Closeable {
    private val archive = Archive(file, password)

    val entries: List<FileHeader> get() = archive.fileHeaders

    fun extractFile(entry: FileHeader, out: OutputStream) = archive.extractFile(entry, out)

    override fun close() = archive.close()
}
