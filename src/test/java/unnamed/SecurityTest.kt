/*
 * Exercises the app's security and file tools under Robolectric: the stream encryptor, the plain
 * and password vaults, the shredder, folder sync, the line diff, the card checker, photo cleaning,
 * hashing, the local scanner and metadata inspection. Two private helpers wrap the encryptor in
 * runBlocking with one shared option set. A dir helper gives tests that need files a fresh folder
 * under the app cache. Most vault tests call FakeAndroidKeyStore.install() before touching a
 * vault. Both scanner tests end by setting consent back to false.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode lets Bitmap.compress write a real JPEG, which the EXIF-based photo tests
 * then read and rewrite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SecurityTest {
    /**
     * Shared baseline options: 256-bit AES, the STANDARD key derivation, the name sealed in, and
     * empty input refused. Tests derive variants with copy() rather than building new options.
     */
    private val options = EncryptOptions(KeySize.AES_256, KdfType.STANDARD, includeName = true, allowEmptyFiles = false)

    /**
     * Fails the calling test at once if encryption does not return Success, passing the result's
     * text as the assertion message. Every call seals under the name "report.pdf", so a successful
     * decrypt reports that name whenever includeName is true.
     */
    private fun encrypt(plain: ByteArray, password: String, opts: EncryptOptions = options): ByteArray = runBlocking {
        val out = ByteArrayOutputStream()
        val result = FyloEncryptor.encrypt(ByteArrayInputStream(plain), out, plain.size.toLong(), password.toCharArray(), "report.pdf", opts) {}
        assertTrue(result.toString(), result is CryptoResult.Success)
        out.toByteArray()
    }

    /**
     * Returns the result together with whatever bytes reached the output, even on failure. This
     * lets tests check that a failed decrypt wrote nothing.
     */
    private fun decrypt(sealed: ByteArray, password: String): Pair<CryptoResult, ByteArray> = runBlocking {
        val out = ByteArrayOutputStream()
        // The infix `to` is evaluated after decrypt has returned, so the pair holds the bytes as
        // they stand once decryption has finished.
        FyloEncryptor.decrypt(ByteArrayInputStream(sealed), out, sealed.size.toLong(), password.toCharArray()) {} to out.toByteArray()
    }

    @Test
    fun encryptorRoundTripsAFileAndItsSealedName() {
        // Over one 64 KiB chunk, so the chunk counter and final flag are exercised.
        val plain = ByteArray(150_000) { (it * 31 % 251).toByte() }
        // With 64 KiB chunks, 150,000 bytes split into 65,536 + 65,536 + 18,928, so the last chunk
        // is a short one. The i*31 mod 251 pattern keeps each chunk's content different from the
        // others.
        val sealed = encrypt(plain, "correct horse")
        val (result, back) = decrypt(sealed, "correct horse")
        // Success compares by value: it must carry the exact plaintext length and the sealed name.
        assertEquals(CryptoResult.Success(plain.size.toLong(), "report.pdf"), result)
        assertArrayEquals(plain, back)
    }

    @Test
    fun wrongPasswordOrAlteredByteRecoversNothing() {
        val sealed = encrypt("secret text".toByteArray(), "pw1")
        // A wrong password must give a Failure, and the output stream must stay empty rather than
        // receive partly decrypted bytes.
        val (wrong, wrongOut) = decrypt(sealed, "pw2")
        assertTrue(wrong is CryptoResult.Failure)
        assertEquals(0, wrongOut.size)

        // Flips only the lowest bit of a byte three positions from the end of a copy of the sealed
        // output, leaving the correct password in place.
        val altered = sealed.copyOf().also { it[it.size - 3] = (it[it.size - 3].toInt() xor 1).toByte() }
        assertTrue(decrypt(altered, "pw1").first is CryptoResult.Failure)
    }

    @Test
    fun truncatedFileIsReportedAsIncomplete() {
        val plain = ByteArray(70_000) { 7 }
        val sealed = encrypt(plain, "pw")
        // The 70,000-byte input spans a 65,536-byte chunk and a 4,464-byte final chunk. Cutting
        // 20,000 bytes from the end therefore removes at least the whole final chunk, so the
        // missing final marker must be reported as a Failure.
        val (result, _) = decrypt(sealed.copyOf(sealed.size - 20_000), "pw")
        assertTrue(result is CryptoResult.Failure)
    }

    @Test
    fun emptyFilesAndEmptyPasswordsAreRefusedUnlessAllowed() = runBlocking {
        // A zero-length input with allowEmptyFiles false is refused before anything is written.
        val refused = FyloEncryptor.encrypt(ByteArrayInputStream(ByteArray(0)), ByteArrayOutputStream(), 0, "pw".toCharArray(), "e", options) {}
        assertTrue(refused is CryptoResult.Failure)
        // The same empty input is accepted once allowEmptyFiles is true, and it decrypts to a
        // zero-byte Success that still carries the name.
        val allowed = encrypt(ByteArray(0), "pw", options.copy(allowEmptyFiles = true))
        assertEquals(CryptoResult.Success(0, "report.pdf"), decrypt(allowed, "pw").first)
        // An empty password is refused even though the one-byte input itself would be acceptable.
        val noPassword = FyloEncryptor.encrypt(ByteArrayInputStream(byteArrayOf(1)), ByteArrayOutputStream(), 1, CharArray(0), "e", options) {}
        assertTrue(noPassword is CryptoResult.Failure)
    }

    @Test
    fun hiddenNameIsNotStoredWhenNotAsked() {
        val sealed = encrypt(byteArrayOf(1, 2, 3), "pw", options.copy(includeName = false))
        // With includeName false, decrypt reports a null name alongside the correct length of 3.
        assertEquals(CryptoResult.Success(3, null), decrypt(sealed, "pw").first)
    }

    @Test
    fun encryptedNamesAndRecoveredNames() {
        assertTrue(FyloEncryptor.isEncryptedName(FyloEncryptor.generateEncryptedName()))
        // The check ignores case for the upper-case suffix, but a bare "fyloenc" with no leading
        // dot and base name is not accepted.
        assertTrue(FyloEncryptor.isEncryptedName("A.FYLOENC"))
        assertTrue(!FyloEncryptor.isEncryptedName("fyloenc"))
        // Directory parts are dropped, so only the last path element survives. A name that is
        // nothing but ".." yields null.
        assertEquals("x.pdf", FyloEncryptor.sanitizeRecoveredName("../../x.pdf"))
        assertEquals(null, FyloEncryptor.sanitizeRecoveredName(".."))
    }

    /**
     * A getter, so each access fetches the Robolectric application again.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Deletes any leftovers from an earlier test or run before recreating the folder, so each test
     * starts from an empty directory.
     */
    private fun dir(name: String): File = File(context.cacheDir, name).apply { deleteRecursively(); mkdirs() }

    @Test
    fun vaultMovesAFileInEncryptedOpensItAndMovesItBack() = runBlocking {
        FakeAndroidKeyStore.install()
        // A new AppContainer is built for each vault test rather than using the application's own
        // instance.
        val vault = AppContainer(context).vault
        vault.setEncryptionEnabled(true)
        assertTrue(vault.encryptionEnabled.value)
        val original = File(dir("vault-src"), "notes.txt").apply { writeText("meet at noon ".repeat(5000)) }
        val text = original.readText()

        // moveIn returns how many paths it took in, and a moved-in source no longer exists at its
        // original location.
        assertEquals(1, vault.moveIn(listOf(original.path)).getOrThrow())
        assertFalse(original.exists())
        val item = vault.list().single()
        assertEquals("notes.txt", item.name)
        assertTrue(item.encrypted)
        // What the vault stores is sealed, not the text.
        assertFalse(String(vault.fileFor(item.id).readBytes(), Charsets.ISO_8859_1).contains("meet at noon"))

        // materialize yields a readable plaintext file for an encrypted item, which must match the
        // original text.
        assertEquals(text, vault.materialize(item).getOrThrow().readText())

        // moveOut puts the content back at its original path and removes the item from the vault
        // list.
        vault.moveOut(item.id).getOrThrow()
        assertEquals(text, original.readText())
        assertTrue(vault.list().isEmpty())
    }

    @Test
    fun vaultMoveOutPicksAFreeNameAndRejectsPathsLeavingAFolder() = runBlocking {
        val vault = AppContainer(context).vault
        val folder = File(dir("vault-folder"), "trip").apply { mkdirs() }
        File(folder, "a.txt").writeText("a")
        // A whole folder can be moved in as a single item, which is then browsed by relative path.
        vault.moveIn(listOf(folder.path)).getOrThrow()
        val item = vault.list().single { it.name == "trip" }
        assertTrue(item.isDirectory)
        assertEquals(listOf("a.txt"), vault.listFolder(item, "")!!.map { it.name })
        // A relative path that climbs above the item's root gives null rather than a listing.
        assertNull(vault.listFolder(item, "../.."))
        // Copying out along an escaping path returns a failed Result instead of writing anything.
        assertTrue(vault.moveOutOfFolder(item, "../../x").isFailure)

        // The original folder exists again with a file of that name: the copy gets a free name.
        File(folder.path).mkdirs()
        File(folder, "a.txt").writeText("other")
        // The returned value is the path the copy was actually written to.
        val copied = vault.moveOutOfFolder(item, "a.txt").getOrThrow()
        assertEquals("other", File(folder, "a.txt").readText())
        assertEquals("a", File(copied).readText())
        assertTrue(File(copied).name != "a.txt")
    }

    @Test
    fun vaultMoveOutDuringAnotherMoveInKeepsBothInTheIndex() = runBlocking {
        FakeAndroidKeyStore.install()
        val vault = AppContainer(context).vault
        val src = dir("vault-both")
        vault.moveIn(listOf(File(src, "small.txt").apply { writeText("small") }.path)).getOrThrow()
        val small = vault.list().single { it.name == "small.txt" }
        vault.setEncryptionEnabled(true)
        // The large file is 1024 × 64 KiB = 67,108,864 bytes, big enough that sealing it is still
        // running while the move-out happens.
        val big = File(src, "big.bin").apply { outputStream().use { out -> repeat(1024) { out.write(ByteArray(64 * 1024)) } } }
        // The small file is moved out while the big one is still being sealed.
        val moveIn = async(Dispatchers.IO) { vault.moveIn(listOf(big.path)) }
        val end = System.currentTimeMillis() + 10_000
        // Busy-waits in 1 ms steps, for at most 10 seconds, until progress names the large file,
        // so the move-out below overlaps the sealing.
        while (vault.progress.value?.name != "big.bin" && System.currentTimeMillis() < end) Thread.sleep(1)
        vault.moveOut(small.id).getOrThrow()
        moveIn.await().getOrThrow()
        assertEquals("small", File(src, "small.txt").readText())
        // The filter ignores items left behind by other tests. Only big.bin may remain, which
        // shows that neither operation's index update overwrote the other's.
        assertEquals(listOf("big.bin"), vault.list().map { it.name }.filter { it == "small.txt" || it == "big.bin" })
    }

    @Test
    fun passwordVaultUnlocksOnlyWithItsPasswordAndLocksOutAfterFiveFailures() = runBlocking {
        FakeAndroidKeyStore.install()
        val vault = AdvancedVault(context)
        vault.destroy()
        // Creating the vault leaves it unlocked straight away.
        assertTrue(vault.create("right password".toCharArray()).isSuccess)
        assertEquals(AdvancedVault.LockState.UNLOCKED, vault.lockState.value)
        vault.lock()
        assertEquals(AdvancedVault.LockState.LOCKED, vault.lockState.value)
        assertEquals(UnlockResult.WrongPassword(null), vault.unlock("wrong".toCharArray()))
        assertEquals(UnlockResult.Success, vault.unlock("right password".toCharArray()))
        vault.lock()
        // Four further failures here, then the call below is the fifth in a row and returns
        // LockedOut.
        repeat(4) { vault.unlock("wrong".toCharArray()) }
        assertTrue(vault.unlock("wrong".toCharArray()) is UnlockResult.LockedOut)
        // While locked out even the right password is not tried.
        assertTrue(vault.unlock("right password".toCharArray()) is UnlockResult.LockedOut)
        vault.destroy()
        // destroy returns the vault to NOT_SET_UP, so later tests can create it again from
        // scratch.
        assertEquals(AdvancedVault.LockState.NOT_SET_UP, vault.lockState.value)
    }

    @Test
    fun passwordStrengthNeedsLengthAndVariety() {
        val vault = AdvancedVault(context)
        // "Ab1!" mixes four character classes yet scores 0, which shows that length gates the
        // score before variety counts.
        assertEquals(0, vault.passwordStrength("Ab1!".toCharArray()))
        assertEquals(1, vault.passwordStrength("abcdefgh".toCharArray()))
        // A 23-character password mixing cases, a digit and dashes reaches 4.
        assertEquals(4, vault.passwordStrength("Correct-Horse-Battery-9".toCharArray()))
    }

    @Test
    fun shredderOverwritesAndDeletesFilesAndFolders() = runBlocking {
        val root = dir("shred")
        val file = File(root, "secret.bin").apply { writeBytes(ByteArray(100_000) { 7 }) }
        val folder = File(root, "docs").apply { mkdirs() }
        File(folder, "a.txt").writeText("private")
        var last = 0L to 0L
        // The third path does not exist, so it must end up in failed while the other two are
        // shredded. Each progress callback overwrites last, which keeps only the final (done,
        // total) pair.
        val outcome = FileShredder.shred(listOf(file.path, folder.path, File(root, "missing").path), 3) { done, total -> last = done to total }
        // Reported paths are absolute, even when the caller's path was given in another form.
        assertEquals(listOf(file.absolutePath, folder.absolutePath), outcome.shredded)
        assertEquals(listOf(File(root, "missing").absolutePath), outcome.failed)
        assertFalse(file.exists())
        assertFalse(folder.exists())
        // Three passes over 100,007 bytes.
        assertEquals(300_021L to 300_021L, last)
        // Nothing may be left in the root folder, including the emptied docs directory.
        assertTrue(root.listFiles()!!.isEmpty())
    }

    @Test
    fun folderSyncMirrorsSourceIntoTarget() = runBlocking {
        val source = dir("sync-src")
        val target = dir("sync-dst")
        // Appending "/." must still count as the same folder, so paths are compared after
        // normalisation.
        assertEquals(FolderSyncEngine.PairProblem.SAME, FolderSyncEngine.checkPair(source.path, source.path + "/."))
        assertEquals(FolderSyncEngine.PairProblem.NESTED, FolderSyncEngine.checkPair(source.path, File(source, "in").path))
        assertNull(FolderSyncEngine.checkPair(source.path, target.path))

        File(source, "new.txt").writeText("new")
        File(source, "sub").mkdirs()
        File(source, "sub/changed.txt").writeText("version 2")
        File(source, "same.txt").writeText("same")
        File(target, "sub").mkdirs()
        // The target copy is set 60 seconds older than the source, which puts it in toUpdate.
        File(target, "sub/changed.txt").apply { writeText("v1"); setLastModified(File(source, "sub/changed.txt").lastModified() - 60_000) }
        // Same content and same modification time, so this file is counted as unchanged rather
        // than copied.
        File(target, "same.txt").apply { writeText("same"); setLastModified(File(source, "same.txt").lastModified()) }
        File(target, "extra.txt").writeText("extra")

        val plan = FolderSyncEngine.preview(source.path, target.path) {}
        assertEquals(listOf("new.txt"), plan.toCopy.map { it.relativePath })
        assertEquals(listOf("sub/changed.txt"), plan.toUpdate.map { it.relativePath })
        assertEquals(1, plan.unchanged)
        // Files found only in the target are listed by canonical path.
        assertEquals(listOf(File(target, "extra.txt").canonicalPath), plan.toDelete)
        // 12 bytes = "new" (3) + "version 2" (9). The unchanged file does not count.
        assertEquals(12L, plan.bytesToCopy)

        // The delete callback removes the paths and returns how many still exist afterwards. With
        // deletion enabled, the copy and the update both count as copied.
        val report = FolderSyncEngine.run(plan, true, { paths -> paths.forEach { File(it).delete() }; paths.count { File(it).exists() } }) { _, _ -> }
        assertEquals(2, report.copied)
        assertEquals(1, report.removed)
        assertEquals(0, report.failed)
        assertEquals("version 2", File(target, "sub/changed.txt").readText())
        assertEquals("new", File(target, "new.txt").readText())
        assertFalse(File(target, "extra.txt").exists())
        // A second preview finds nothing to do.
        val again = FolderSyncEngine.preview(source.path, target.path) {}
        assertTrue(again.toCopy.isEmpty() && again.toUpdate.isEmpty() && again.toDelete.isEmpty())
    }

    @Test
    fun fileCompareFindsChangedAddedAndRemovedLines() {
        // A CRLF ending splits like LF, and the trailing newline adds no empty last line.
        val old = DiffCalculator.splitLines("a\r\nb\nc\nd\n")
        assertEquals(listOf("a", "b", "c", "d"), old)
        val new = listOf("a", "B", "c", "e", "f")
        val diff = DiffCalculator.compare(old, new)
        // The lines are paired in order here: b/B and d/e are CHANGED, and the extra f is ADDED.
        assertEquals(listOf(DiffCalculator.DiffKind.SAME, DiffCalculator.DiffKind.CHANGED, DiffCalculator.DiffKind.SAME,
            DiffCalculator.DiffKind.CHANGED, DiffCalculator.DiffKind.ADDED), diff.lines.map { it.kind })
        assertEquals(2, diff.changed)
        assertEquals(1, diff.added)
        assertEquals(0, diff.removed)
        // Both sides use 1-based line numbers.
        assertEquals(DiffCalculator.DiffLine(DiffCalculator.DiffKind.CHANGED, 4, "d", 4, "e"), diff.lines[3])
        assertTrue(DiffCalculator.compare(old, old).identical)
        val removed = DiffCalculator.compare(listOf("x", "y", "z"), listOf("x", "z"))
        assertEquals(1, removed.removed)
        // A removed line has new-side number 0 and null text.
        assertEquals(DiffCalculator.DiffLine(DiffCalculator.DiffKind.REMOVED, 2, "y", 0, null), removed.lines[1])
        // truncated stays false for inputs this small.
        assertFalse(removed.truncated)
    }

    @Test
    fun cardCheckWritesReadsBackAndCleansUp() = runBlocking {
        val volume = dir("card")
        var lastPhase: CardChecker.Phase? = null
        // 3 MiB is 3,145,728 bytes, and the callback keeps only the last phase it reports.
        val result = CardChecker().check(volume, 3L * 1024 * 1024) { lastPhase = it.phase }
        assertTrue(result.passed)
        assertEquals(3L * 1024 * 1024, result.bytesTested)
        // -1 means no bad offset was found.
        assertEquals(-1L, result.firstBadOffset)
        assertEquals(CardChecker.Phase.VERIFYING, lastPhase)
        // The check must delete its test data and leave the volume empty.
        assertTrue(volume.listFiles()!!.isEmpty())
    }

    @Test
    fun photoPrivacyStripsLocationFromACleanCopyAndKeepsTheOriginal() = runBlocking {
        val photo = File(dir("photos"), "IMG_1.jpg")
        val bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(photo).apply {
            setLatLong(48.85, 2.35)
            setAttribute(ExifInterface.TAG_MAKE, "CameraCo")
            saveAttributes()
        }
        val cleaner = PhotoPrivacyCleaner(AppContainer(context).mediaStoreSync)
        // COPY mode writes a new file named with a " (clean)" suffix and leaves the source
        // untouched.
        val cleaned = File(cleaner.clean(photo.path, PhotoPrivacyCleaner.CleanMode.COPY, removeLocation = true, removeCameraInfo = false).getOrThrow())
        assertEquals("IMG_1 (clean).jpg", cleaned.name)
        assertNull(ExifInterface(cleaned).latLong)
        // Camera make survives because removeCameraInfo is false; only the location is removed.
        assertEquals("CameraCo", ExifInterface(cleaned).getAttribute(ExifInterface.TAG_MAKE))
        assertNotNull(ExifInterface(photo).latLong)
        // The cleaned copy must still decode as an image.
        assertTrue(cleaner.opens(cleaned))
    }

    @Test
    fun passwordVaultImportsOpensRenamesAndDeletesAFile() = runBlocking {
        FakeAndroidKeyStore.install()
        val vault = AdvancedVault(context)
        vault.destroy()
        vault.create("pw for the vault".toCharArray()).getOrThrow()
        val source = File(dir("avault-src"), "plan.txt").apply { writeText("the plan ".repeat(20_000)) }
        val progress = ArrayList<ImportProgress>()
        val summary = vault.`import`(listOf(android.net.Uri.fromFile(source)), false) { progress += it }
        // One file imported, with the other two counts at zero.
        assertEquals(ImportSummary(1, 0, 0), summary)
        // The last progress report reaches a fraction of 1.
        assertEquals(1f, progress.last().fraction)
        val entry = vault.entries.value.single()
        // A file:// URI carries no display name, so the import names it by its position.
        assertEquals("File 1", entry.name)
        assertEquals(source.readText(), vault.decryptForViewing(entry.id)!!.readText())
        // A separator can't make the name reach outside the view folder.
        vault.rename(entry.id, "../renamed.txt")
        // The slash is replaced by an underscore while the dots stay, so the name stays a single
        // path element.
        assertEquals(".._renamed.txt", vault.entries.value.single().name)
        // Locking forgets the list and the key; unlocking reads them back from the encrypted index.
        vault.lock()
        // Once locked, the vault returns null instead of decrypting.
        assertNull(vault.decryptForViewing(entry.id))
        assertEquals(UnlockResult.Success, vault.unlock("pw for the vault".toCharArray()))
        assertEquals(".._renamed.txt", vault.entries.value.single().name)
        vault.delete(listOf(entry.id))
        assertTrue(vault.entries.value.isEmpty())
        // A lock during an import keeps the files already in the vault, and those imported before it, readable.
        vault.`import`(listOf(Uri.fromFile(source)), false) {}
        val more = listOf("b", "c").map { File(source.parentFile, "$it.txt").apply { writeText(it) } }
        // Locks from inside the progress callback after the first of the two files is done.
        vault.`import`(more.map { Uri.fromFile(it) }, false) { if (it.done == 1) vault.lock() }
        assertEquals(UnlockResult.Success, vault.unlock("pw for the vault".toCharArray()))
        // The reimported source and b are both readable after unlocking, and c does not appear at
        // all.
        assertEquals(setOf(source.readText(), "b"), vault.entries.value.map { vault.decryptForViewing(it.id)!!.readText() }.toSet())
        vault.destroy()
    }

    @Test
    fun checksumIsTheFilesSha256() {
        val file = File(dir("checksum"), "abc.txt").apply { writeText("abc") }
        // hash returns the SHA-256 digest as lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", FileHasher.hash(file))
    }

    @Test
    fun localScannerNeedsConsentThenReportsSignatureAndStructuralSignals() = runBlocking(Dispatchers.IO) {
        val folder = dir("scanner")
        val repository = LocalScannerRepository(context)
        val coordinator = LocalScanCoordinator(context, repository)
        repository.setConsent(false)
        val sample = File(folder, "sample.bin").apply { writeText("plain sample bytes") }
        // Without consent, no scan runs and the outcome is ConsentRequired.
        assertEquals(ScanOutcome.ConsentRequired, coordinator.scan(Uri.fromFile(sample), force = false))

        repository.setConsent(true)
        // Catalog format: lines starting with # are skipped, and each rule is a hex hash followed
        // by a name.
        val catalog = File(folder, "catalog.txt").apply { writeText("# test\n${FileHasher.hash(sample)} Test.Sample\n") }
        assertEquals(1, repository.importSignatureCatalog(Uri.fromFile(catalog)).ruleCount)
        val matched = coordinator.scan(Uri.fromFile(sample), force = false) as ScanOutcome.Completed
        assertEquals(RiskLevel.HIGH, matched.report.highestRisk)
        // The finding's description starts with the catalog's rule name.
        assertTrue(matched.report.findings.any { it.title == "Matches an imported signature" && it.description.startsWith("Test.Sample") })
        assertTrue(matched.report.steps.any { it.available && it.title == "Imported exact-hash signatures" })

        // Windows code under a PDF's name, and an archive whose entry climbs out of its folder.
        val disguised = File(folder, "invoice.pdf").apply { writeBytes(byteArrayOf('M'.code.toByte(), 'Z'.code.toByte(), 0, 0) + ByteArray(100)) }
        val exe = (coordinator.scan(Uri.fromFile(disguised), force = false) as ScanOutcome.Completed).report
        // Exactly one finding, so the .pdf name itself raises nothing further.
        assertEquals(listOf("Executable content under another name"), exe.findings.map { it.title })
        val zip = File(folder, "photos.zip")
        java.util.zip.ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(java.util.zip.ZipEntry("../evil.sh")); out.write("echo".toByteArray()); out.closeEntry()
            out.putNextEntry(java.util.zip.ZipEntry("a.jpg")); out.write(ByteArray(10)); out.closeEntry()
        }
        val archive = (coordinator.scan(Uri.fromFile(zip), force = false) as ScanOutcome.Completed).report
        assertTrue(archive.findings.any { it.risk == RiskLevel.HIGH && it.title == "Archive entry escapes its folder" })
        assertTrue(archive.findings.any { it.title == "Archive contains executable code" })
        // scannedBytes covers the whole archive file, not just its entries.
        assertEquals(zip.length(), archive.scannedBytes)

        repository.removeSignatureCatalog()
        val plain = (coordinator.scan(Uri.fromFile(sample), force = false) as ScanOutcome.Completed).report
        // Once the catalog is removed, the same sample raises no findings and the highest risk
        // falls back to INFO.
        assertTrue(plain.findings.isEmpty())
        assertEquals(RiskLevel.INFO, plain.highestRisk)
        repository.setConsent(false)
    }

    @Test
    fun metadataInspectorReadsIdentityAndExif() = runBlocking {
        val photo = File(dir("inspect"), "shot.jpg")
        val bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(photo).apply {
            setAttribute(ExifInterface.TAG_MAKE, "CameraCo")
            setLatLong(10.0, 20.0)
            saveAttributes()
        }
        val summary = MetadataInspector.inspect(context, Uri.fromFile(photo))
        assertEquals("shot.jpg", summary.fileName)
        assertEquals("image/jpeg", summary.mimeType)
        assertEquals(photo.length(), summary.sizeBytes)
        assertEquals(FileHasher.hash(photo), summary.sha256)
        assertTrue(summary.facts.contains(MetadataFact("Camera make", "CameraCo")))
        assertTrue(summary.facts.any { it.label == "GPS location" })
    }

    /** A document provider over one folder, giving the name, size, modification time and id a picker's URI carries. */
    class ScanDocuments : android.content.ContentProvider() {
        /**
         * Returns true so that setupContentProvider accepts the provider.
         */
        override fun onCreate() = true
        /**
         * Maps the URI's last path segment to a file in the cache scan-docs folder, the same
         * folder that dir("scan-docs") fills.
         */
        private fun fileOf(uri: Uri) = File(context!!.cacheDir, "scan-docs/" + uri.lastPathSegment)
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): android.database.Cursor {
            val file = fileOf(uri)
            // With no projection given, only the display name and size columns are returned.
            val columns = projection ?: arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE)
            return android.database.MatrixCursor(columns).apply {
                // Returns exactly one row, in the requested column order, with null for any column
                // the provider does not know.
                addRow(columns.map {
                    when (it) {
                        android.provider.OpenableColumns.DISPLAY_NAME -> file.name
                        android.provider.OpenableColumns.SIZE -> file.length()
                        android.provider.DocumentsContract.Document.COLUMN_LAST_MODIFIED -> file.lastModified()
                        android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID -> file.name
                        else -> null
                    }
                })
            }
        }
        /**
         * Always opens the file read-only, whatever mode is requested.
         */
        override fun openFile(uri: Uri, mode: String): android.os.ParcelFileDescriptor =
            android.os.ParcelFileDescriptor.open(fileOf(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * No MIME type, no writes and no deletions: the provider only serves queries and reads.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun localScannerSkipsAnUnchangedVersionByItsRescanPolicy() = runBlocking(Dispatchers.IO) {
        // The authority must match the host in the content URI below.
        org.robolectric.Robolectric.setupContentProvider(ScanDocuments::class.java, "test.scan.docs")
        // The fixed modification time makes the first version's identity repeatable.
        val file = File(dir("scan-docs"), "notes.txt").apply { writeText("first version"); setLastModified(1_700_000_000_000) }
        val uri = Uri.parse("content://test.scan.docs/notes.txt")
        val repository = LocalScannerRepository(context)
        var now = 2_000_000_000_000L
        // The injected clock returns the current value of now, so the test can move time forward
        // without waiting.
        val coordinator = LocalScanCoordinator(context, repository) { now }
        repository.setConsent(true)
        // Clears versions recorded by earlier runs, so the first scan here is not skipped.
        repository.clearCompletedVersions()
        repository.setCadence(RescanPolicy.CHANGED_ONLY)

        val first = coordinator.scan(uri, force = false) as ScanOutcome.Completed
        assertTrue(first.recordedForScanOnce)
        val skipped = coordinator.scan(uri, force = false) as ScanOutcome.Skipped
        assertEquals("notes.txt", skipped.displayName)
        // lastCompletedMillis is the injected clock value at the time of the first scan.
        assertEquals(now, skipped.lastCompletedMillis)
        // Scan again on request, or when the file changed.
        assertTrue(coordinator.scan(uri, force = true) is ScanOutcome.Completed)
        file.writeText("second, longer version")
        // New content changes the file's size and modification time, so this counts as a new
        // version. The repeat just after it is skipped.
        assertTrue(coordinator.scan(uri, force = false) is ScanOutcome.Completed)
        assertTrue(coordinator.scan(uri, force = false) is ScanOutcome.Skipped)

        repository.setCadence(RescanPolicy.DAILY_WHILE_OPEN)
        now += 23 * 3_600_000L
        // At 23 hours since the last scan, the daily policy still skips the file. At 25 hours, it
        // scans again.
        assertTrue(coordinator.scan(uri, force = false) is ScanOutcome.Skipped)
        now += 2 * 3_600_000L
        assertTrue(coordinator.scan(uri, force = false) is ScanOutcome.Completed)

        repository.setCadence(RescanPolicy.EVERY_SELECTION)
        assertTrue(coordinator.scan(uri, force = false) is ScanOutcome.Completed)
        // The count is 2 because only two distinct file versions were ever recorded.
        assertEquals(2, repository.state.first().scannedVersionCount)
        repository.setConsent(false)
    }

    /** Job: a password-vault file opens in the viewer; opening it leaves the vault unlocked, leaving the app locks it. */
    @Test
    fun passwordVaultFileOpensInTheViewer() {
        FakeAndroidKeyStore.install()
        // Uses the application's own container so the UI and this test share the same vault
        // instance.
        val container = (context as com.elmedor.fylofilemanager.FyloApplication).appContainer
        val vault = container.advancedVault
        runBlocking(Dispatchers.IO) {
            // Marks onboarding complete so the launched screen opens straight onto the app's
            // routes.
            container.settingsRepository.setOnboardingComplete(true)
            vault.destroy()
            vault.create("pw for the vault".toCharArray()).getOrThrow()
            vault.`import`(listOf(Uri.fromFile(File(dir("avault-open"), "a").apply { writeText("vault note") })), false) {}
            vault.rename(vault.entries.value.single().id, "doc1.txt")
        }
        val activity = com.elmedor.fylofilemanager.Screen.launch()
        com.elmedor.fylofilemanager.Screen.tap(activity, context.getString(R.string.route_tools))
        com.elmedor.fylofilemanager.Screen.tap(activity, "Password vault")
        com.elmedor.fylofilemanager.Screen.tap(activity, "doc1.txt")
        // Waits until the on-screen text includes the file's content, then returns the texts it
        // collected.
        val texts = com.elmedor.fylofilemanager.Screen.settle(activity) { "vault note" in it }
        assertTrue(texts.toString(), "vault note" in texts)
        // Opening a file in the viewer leaves the vault unlocked.
        assertEquals(AdvancedVault.LockState.UNLOCKED, vault.lockState.value)
        // Back in the vault, leaving the app locks it.
        activity.onBackPressedDispatcher.onBackPressed()
        // Waits until the list is shown again: the content is gone and the file name is visible.
        com.elmedor.fylofilemanager.Screen.settle(activity) { "vault note" !in it && "doc1.txt" in it }
        com.elmedor.fylofilemanager.Screen.close()
        // Closing the screen has left the vault LOCKED.
        assertEquals(AdvancedVault.LockState.LOCKED, vault.lockState.value)
    }
}
