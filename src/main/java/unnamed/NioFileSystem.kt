/*
 * Forwards to the system file system, but reads metadata and performs atomic moves through
 * java.nio.file instead. Metadata is read without following symbolic links, so a link reports its
 * own attributes plus its target path. metadataOrNull gives null when the attributes cannot be
 * read. atomicMove turns nio's missing-file and unsupported-operation errors into
 * FileNotFoundException and IOException.
 */
package unnamed

import okio.FileMetadata
import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path as FilePath
import okio.Path.Companion.toOkioPath

import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime

/* File system backed by java.nio.file; the members not overridden here are the system file system's. */
internal open class NioFileSystem : ForwardingFileSystem(FileSystem.SYSTEM) {
  fun readFileMetadata(nioPath: Path): FileMetadata? {
    // Any FileSystemException, including a missing file, yields null instead of an error.
    val attributes = try {
      Files.readAttributes(nioPath, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    } catch (e: FileSystemException) {
      return null
    }

    var symlinkPath: Path? = null
    if (attributes.isSymbolicLink()) {
      symlinkPath = Files.readSymbolicLink(nioPath)
    }

    return FileMetadata(
      isRegularFile = attributes.isRegularFile(),
      isDirectory = attributes.isDirectory(),
      symlinkTarget = symlinkPath?.toOkioPath(),
      size = attributes.size(),
      createdAtMillis = attributes.creationTime()?.toMillisOrNull(),
      lastModifiedAtMillis = attributes.lastModifiedTime()?.toMillisOrNull(),
      lastAccessedAtMillis = attributes.lastAccessTime()?.toMillisOrNull(),
    )
  }

  // A zero timestamp means the value is unknown.
  private fun FileTime.toMillisOrNull(): Long? {
    val epochMillis = toMillis()

    if (epochMillis == 0L) return null
    return epochMillis
  }

  override fun atomicMove(source: FilePath, target: FilePath) {
    try {
      // Only the two failures caught below are translated, and any other IOException from the move
      // passes through unchanged.
      Files.move(source.toNioPath(), target.toNioPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (e: NoSuchFileException) {
      throw FileNotFoundException(e.message)
    } catch (e: UnsupportedOperationException) {
      throw IOException("atomic move not supported", e)
    }
  }

  /**
   * Converts the okio path to a nio path, so the metadata comes from readFileMetadata rather than
   * the forwarded system implementation.
   */
  override fun metadataOrNull(path: FilePath) = readFileMetadata(path.toNioPath())

  override fun toString() = "NioSystemFileSystem"
}
