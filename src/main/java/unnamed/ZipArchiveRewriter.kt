/*
 * Rewrites a zip archive with entries removed, replaced or added, and picks free names for copy
 * files. rewrite has writeZipEntries stream the result into a hidden temp file, checks that the
 * file reopens with entries, runs verify, and then moves it onto the target; on failure it deletes
 * the temp file and rethrows.
 */
package unnamed

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object ZipArchiveRewriter {
  suspend fun rewrite(
    source: File,
    target: File,
    replace: Map<String, ByteArray> = emptyMap(),
    remove: Set<String> = emptySet(),
    add: Map<String, ByteArray> = emptyMap(),
    verify: (File) -> Unit = ::ignoreFile,
    beforeReplace: suspend () -> Unit = {},
  ) {
    // A target with no parent directory throws IllegalStateException before any file is written.
    val dir = target.parentFile ?: run {
      error("The folder is unavailable.")
      return
    }
    // The archive is written to a hidden temp file next to the target and swapped in once it checks out.
    val temp = File(dir, ".${target.name}.fylo-tmp")
    try {
      ZipFile(source).use { zip ->
        writeZipEntries(
          zip = zip,
          temp = temp,
          replace = replace,
          remove = remove,
          add = add,
        )
      }
      // Reopening the temp file proves the archive parses and holds at least one entry.
      ZipFile(temp).use { saved ->
        check(saved.size() > 0) { "The saved file is empty." }
      }
      verify(temp)
      // Runs only when the source is being overwritten in place.
      if (target.absoluteFile == source.absoluteFile && target.exists()) {
        beforeReplace()
      }
      // When renaming fails, the bytes are copied over the target and the temp file is removed.
      if (!temp.renameTo(target)) {
        temp.copyTo(target, overwrite = true)
        temp.delete()
      }
    } catch (error: Throwable) {
      // Catching Throwable also covers cancellation and verify failures.
      temp.delete()
      throw error
    }
  }

  fun uniqueCopyFile(file: File): File {
    val stem = file.name.substringBeforeLast('.')
    // Only the text after the last dot counts as the extension: report.tar.gz gives stem
    // report.tar and extension .gz.
    val ext = file.name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
    val dir = file.parentFile ?: return file
    val first = File(dir, "$stem (copy)$ext")
    if (!first.exists()) return first
    // Counts up from 1 to the first free name: with a (copy).txt and a (copy) (1).txt taken, a.txt
    // yields a (copy) (2).txt.
    var index = 1
    var next = File(dir, "$stem (copy) ($index)$ext")
    while (next.exists()) {
      index += 1
      next = File(dir, "$stem (copy) ($index)$ext")
    }
    return next
  }

  private fun ignoreFile(file: File) {}

  private fun writeZipEntries(
    zip: ZipFile,
    temp: File,
    replace: Map<String, ByteArray>,
    remove: Set<String>,
    add: Map<String, ByteArray>,
  ) {
    FileOutputStream(temp).use { output ->
      ZipOutputStream(output).use { out ->
        val seen = HashSet<String>()
        val buffer = ByteArray(65_536)
        val entries = zip.entries()
        while (entries.hasMoreElements()) {
          val entry = entries.nextElement()
          if (entry.name in remove) continue
          // When a name repeats in the source, only its first entry is kept.
          if (!seen.add(entry.name)) continue

          val replacement = replace[entry.name]
          if (replacement != null) {
            // Replaced entries drop the original timestamp and are stamped with the current time.
            out.putNextEntry(ZipEntry(entry.name).apply { time = System.currentTimeMillis() })
            out.write(replacement)
            out.closeEntry()
            continue
          }

          // Copied entries keep their name and time; only stored ones keep their method, size and
          // CRC.
          val next = ZipEntry(entry.name).apply {
            time = entry.time
            // Stored entries must carry their size and CRC up front.
            if (entry.method == ZipEntry.STORED) {
              method = ZipEntry.STORED
              size = entry.size
              compressedSize = entry.size
              crc = entry.crc
            }
          }
          out.putNextEntry(next)
          if (!entry.isDirectory) {
            zip.getInputStream(entry).use { input ->
              while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
              }
            }
          }
          out.closeEntry()
        }

        // Replacements for entries the source archive lacks are appended like new entries.
        val missing = LinkedHashMap<String, ByteArray>()
        // Names that the source lacks are collected so they are written after add's entries.
        replace.forEach { (entryName, data) ->
          if (zip.getEntry(entryName) == null) {
            missing[entryName] = data
          }
        }
        (add + missing).forEach { (entryName, data) ->
          if (!seen.add(entryName)) return@forEach
          out.putNextEntry(ZipEntry(entryName).apply { time = System.currentTimeMillis() })
          out.write(data)
          out.closeEntry()
        }
        out.finish()
        output.flush()
        // Syncing the descriptor pushes the bytes to disk before the temp file is renamed.
        output.fd.sync()
      }
    }
  }
}
