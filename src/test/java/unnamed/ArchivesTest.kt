/*
 * Exercises archive creation and extraction under Robolectric, building inputs in a JUnit
 * temporary folder and checking results through java.util.zip, zip4j and the file system. Plain
 * compression and extraction are called directly inside runBlocking. The password case goes
 * through TransferManager's queue and is polled until it finishes. The tarGz helper writes the
 * tar.gz inputs for the extraction tests.
 */
package unnamed

import android.os.Looper
import com.elmedor.fylofilemanager.data.fileops.ArchiveExtractor
import com.elmedor.fylofilemanager.data.fileops.ArchivePreviewReader
import com.elmedor.fylofilemanager.data.fileops.FileOperations
import com.elmedor.fylofilemanager.data.transfer.TransferManager
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArchivesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun tarGz(file: File, entries: Map<String, String>) {
        // Closing the outer tar stream through use also finishes the gzip stream and the file
        // stream beneath it, so the archive is complete on disk when the helper returns.
        TarArchiveOutputStream(GzipCompressorOutputStream(file.outputStream())).use { tar ->
            entries.forEach { (name, text) ->
                val bytes = text.toByteArray()
                // A tar header records the entry length before its data, so size must be the byte
                // count, which for non-ASCII text can differ from text.length.
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong() })
                tar.write(bytes)
                tar.closeArchiveEntry()
            }
        }
    }

    /** Job: compress a folder and a file to a ZIP; entries are named from the items' parent. */
    @Test
    fun compressToZipKeepsTheFolderName() = runBlocking {
        val root = tmp.newFolder("root")
        File(root, "docs/empty").mkdirs()
        File(root, "docs/a.txt").writeText("alpha")
        File(root, "b.txt").writeText("beta")
        val ops = FileOperations()
        // The expected names show entries are relative to root, and the empty folder is kept as a
        // directory entry ending in a slash.
        val zip = ops.compressToZip(listOf(File(root, "docs").path, File(root, "b.txt").path), root.path, "backup").getOrThrow()
        assertEquals("backup.zip", File(zip).name)
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() }
        assertEquals(setOf("docs/a.txt", "docs/empty/", "b.txt"), names)
        // An existing archive is never overwritten.
        val second = ops.compressToZip(listOf(File(root, "b.txt").path), root.path, "backup.zip").getOrThrow()
        // A name that already ends in .zip gets no second extension, and the clash with the
        // existing backup.zip is resolved with a numbered suffix.
        assertEquals("backup (1).zip", File(second).name)
    }

    /** Job: compress with a password through the transfer queue; the ZIP is AES-encrypted. */
    @Test
    fun passwordZipIsEncrypted() {
        val root = tmp.newFolder("enc")
        val file = File(root, "secret.txt").apply { writeText("s3cret") }
        val manager = TransferManager(RuntimeEnvironment.getApplication(), ArchiveExtractor(), null)
        val id = manager.enqueueCompress(listOf(file.path), root.path, "vault", "pass1234", encryptFileNames = false)
        // The work runs off the test thread, so the loop polls for up to ten seconds, idling the
        // paused main looper each pass so that work posted to it can run; on timeout the status
        // assertion fails rather than the test hanging.
        val end = System.currentTimeMillis() + 10_000
        while (manager.findTransfer(id)?.isFinished != true && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(TransferStatus.COMPLETED, manager.findTransfer(id)?.status)
        val zip = net.lingala.zip4j.ZipFile(File(root, "vault.zip"))
        assertTrue(zip.isEncrypted)
        zip.setPassword("pass1234".toCharArray())
        zip.extractAll(File(root, "out").path)
        assertEquals("s3cret", File(root, "out/secret.txt").readText())
    }

    /** Job: extract an archive into a folder named after it. */
    @Test
    fun extractsIntoAFolderNamedAfterTheArchive() = runBlocking {
        val root = tmp.newFolder("x")
        val archive = File(root, "pack.tar.gz")
        tarGz(archive, mapOf("pack/readme.txt" to "hello", "top.txt" to "top"))
        val out = ArchiveExtractor().extract(archive.path, root.path).getOrThrow()
        // The output folder takes the archive's name with both .tar and .gz removed, and entry
        // paths are kept as they are, so pack/readme.txt lands at pack/pack/readme.txt.
        assertEquals(File(root, "pack").path, out)
        assertEquals("hello", File(out, "pack/readme.txt").readText())
        assertEquals("top", File(out, "top.txt").readText())
    }

    /** An entry that climbs out of the target folder is refused and nothing lands outside it. */
    @Test
    fun entriesOutsideTheTargetAreRefused() = runBlocking {
        val root = tmp.newFolder("evil")
        val archive = File(root, "bad.tar.gz")
        // Extracted into a folder inside root, the ../ prefix would resolve to root/escaped.txt,
        // which is why the absence check looks in root itself.
        tarGz(archive, mapOf("../escaped.txt" to "x"))
        assertTrue(ArchiveExtractor().extract(archive.path, root.path).isFailure)
        assertFalse(File(root, "escaped.txt").exists())
        // A name that climbs above its start through .. steps and an absolute path are both
        // flagged, while a plain relative path is not.
        assertTrue(ArchivePreviewReader.isUnsafeEntryName("a/../../b"))
        assertTrue(ArchivePreviewReader.isUnsafeEntryName("/etc/passwd"))
        assertFalse(ArchivePreviewReader.isUnsafeEntryName("docs/a.txt"))
    }
}
