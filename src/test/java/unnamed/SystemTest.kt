/*
 * Covers system-facing features under Robolectric: the share receiver and its path, name and URI
 * rules, Pro purchase gating, device info, the helper's storage path rules, QR scanning from
 * images, APK inspection and extraction, home screen widgets, the USB attach notice and document
 * scanning. Activities are built with Robolectric, and their models or callbacks are polled with
 * waitFor, which idles the main looper so that posted work can finish. Output documents are
 * content URIs backed by in-memory streams registered on the shadow content resolver, and
 * installed apps are faked through the shadow package manager. Purchases recorded in TestPurchases
 * are cleared after each test.
 */
package unnamed

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.elmedor.fylofilemanager.Screen
import com.elmedor.fylofilemanager.feature.share.ShareReceiverActivity
import java.io.File
import kotlinx.coroutines.flow.first
import androidx.glance.appwidget.compose
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.annotation.GraphicsMode
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import java.io.ByteArrayOutputStream
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SystemTest {
    /**
     * A JUnit temporary folder, removed after each test, that holds destinations, images and fake
     * APK files.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, so a purchase recorded in one test cannot make Pro active in another.
     */
    @After
    fun noPurchases() = TestPurchases.clear()

    /**
     * Polls done for up to ten seconds, idling the main looper between checks so posted work can
     * run. On timeout, check throws IllegalStateException naming what was awaited.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Job: text shared from another app arrives in the share sheet and is saved as a .txt file. */
    @Test
    fun sharedTextIsSavedIntoTheChosenFolder() {
        // An explicit intent to the share activity carrying the fields a sending app sets; the
        // subject becomes the file name.
        val intent = Intent(app, ShareReceiverActivity::class.java)
            .setAction(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "buy milk")
            .putExtra(Intent.EXTRA_SUBJECT, "Groceries")
        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java, intent).setup().get()
        // The sheet is a modal bottom sheet in its own window; what it lists comes from the model.
        val model = ViewModelProvider(activity)[ShareSaveModel::class.java]
        // Waits until the model has read the shared content and reached the review stage.
        Screen.settle(activity) { model.state.value.stage == ImportState.Review }
        // The single item is named after the subject with .txt added.
        assertEquals(listOf("Groceries.txt"), model.state.value.items.map { it.name })
        val folder = tmp.newFolder("Inbox")
        // Saving is asynchronous, and the stage turns to Done once the write finishes.
        model.save(folder.path)
        waitFor("the save") { model.state.value.stage is ImportState.Done }
        val result = (model.state.value.stage as ImportState.Done).outcome
        // The outcome carries two counts, both 1 here, and the destination folder's absolute path.
        assertEquals(ImportResult(1, 1, folder.absolutePath), result)
        assertEquals("buy milk", File(folder, "Groceries.txt").readText())
    }

    /** Job: Pro stays locked while the store reports no purchase, and opens once one is reported. */
    @Test
    fun proNeedsAPurchase() {
        // A repository created while no purchase is recorded.
        val unpaid = BillingRepository(app)
        assertFalse(unpaid.isPro.value)
        // WHISPER_SMALL is gated as a Pro feature, and denied access must come with a reason.
        val access = ProStatus(unpaid).check(ProFeature.WHISPER_SMALL)
        assertFalse(access.allowed())
        assertNotNull(access.reason())
        // The stand-in can't run a purchase flow.
        assertFalse(unpaid.purchasePro())
        assertFalse(unpaid.isEntitled().value)

        // Records a purchase of the Pro product. refresh re-reads the purchases, after which
        // proActive and the feature check both become true.
        TestPurchases.record(BillingRepository.PRO_PRODUCT_ID, "token-1")
        unpaid.refresh()
        assertTrue(unpaid.proActive().value)
        assertTrue(ProStatus(unpaid).check(ProFeature.WHISPER_SMALL).allowed())

        // Clearing and refreshing again takes Pro away, so the flags follow the latest purchase
        // state instead of staying on once set.
        TestPurchases.clear()
        unpaid.refresh()
        assertFalse(unpaid.isPremium.value)
    }

    /** Job: device info lists the sensors, each opening its live test, and copies a full report. */
    @Test
    fun deviceInfoListsSensorsAndBuildsAReport() = runBlocking {
        val sensors = app.getSystemService(SensorManager::class.java)
        // Adds one accelerometer to the shadow sensor manager. The sensors tab must offer exactly
        // one test action for it, because single fails on zero or on several.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val repo = DeviceInfoRepository(app)
        val facts = repo.loadSections(DeviceTab.SENSORS).flatMap { it.facts }
        val test = facts.mapNotNull { it.action as? FactAction.TestSensor }.single()
        assertEquals(Sensor.TYPE_ACCELEROMETER, test.sensorType)

        // The report is passed as the failure message so that a failure shows it in full.
        val report = repo.buildReport()
        assertTrue(report, report.contains("== Device =="))
        assertTrue(report, report.contains("API level: "))
    }

    // --- rules the share receiver rests on ---

    @Test
    fun restrictedTreesAreRefusedEvenThroughDotDot() {
        // The .. segment is resolved before the check, so DCIM/../Android/data/x counts as
        // Android/data/x. OBB in capitals is also refused, so the match ignores case.
        assertTrue(isRestrictedPath("DCIM/../Android/data/x"))
        assertTrue(isRestrictedPath("Android/OBB/game"))
        // Android itself and Android/media stay allowed; only the data and obb subtrees are
        // restricted.
        assertFalse(isRestrictedPath("Android"))
        assertFalse(isRestrictedPath("Android/media/x"))
    }

    @Test
    fun sharedNamesAreCappedAtTwoHundredBytesKeepingTheExtension() {
        // 300 a's plus .pdf is 304 bytes. The stem is cut to 196 so that, with the extension, the
        // name is exactly 200 bytes.
        val name = truncateName("a".repeat(300) + ".pdf")
        assertEquals("a".repeat(196) + ".pdf", name)
        assertEquals(200, name.toByteArray().size)
    }

    @Test
    fun sharedFilesNeverOverwrite() {
        val dir = tmp.newFolder("Dest")
        File(dir, "a.tar.gz").writeText("x")
        // The counter goes before the last extension only, so a.tar.gz becomes a.tar (1).gz.
        assertEquals("a.tar (1).gz", nextAvailableFile(dir, "a.tar.gz").name)
        File(dir, ".nomedia").writeText("")
        // A name that starts with a dot is treated as having no extension, so the counter is
        // appended at the end.
        assertEquals(".nomedia (1)", nextAvailableFile(dir, ".nomedia").name)
    }

    @Test
    fun ownAndRestrictedUrisAreNotAccepted() {
        // A URI under the app's own fileprovider authority is refused, an http URI is refused, and
        // a media content URI is accepted.
        assertFalse(isAccessibleUri(app, Uri.parse("content://${app.packageName}.fileprovider/x")))
        assertFalse(isAccessibleUri(app, Uri.parse("http://example.invalid/x")))
        assertTrue(isAccessibleUri(app, Uri.parse("content://media/external/images/1")))
    }

    // --- Shizuku helper paths ---

    @Test
    fun shizukuServesOnlyAndroidDataAndObb() {
        // Only the Android/data and Android/obb trees are served; other shared folders such as
        // DCIM are not.
        assertTrue(PathRules.isAllowed("/storage/emulated/0/Android/data/com.app/files"))
        assertFalse(PathRules.isAllowed("/storage/emulated/0/DCIM"))
        assertTrue(PathRules.isListingExpected("/storage/emulated/0/Android/obb"))
        // alternate maps between the emulated storage path and the data media path in both
        // directions, keeping the user number (0 or 10 here).
        assertEquals("/data/media/0/Android/data", PathRules.alternate("/storage/emulated/0/Android/data"))
        assertEquals("/storage/emulated/10/x", PathRules.alternate("/data/media/10/x"))
    }

    // --- QR scanner ---

    /** Job: a QR code in a picked image is read, with its kind and format. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrScannerReadsACodeFromAnImage() = runBlocking {
        // Encodes a 240-pixel QR code and draws it into a bitmap pixel by pixel. Native graphics
        // mode keeps real pixel data, so the PNG written next holds a code the scanner can decode
        // from a file URI.
        val matrix = QRCodeWriter().encode("https://example.com/menu", BarcodeFormat.QR_CODE, 240, 240)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        val image = tmp.newFile("code.png")
        image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val codes = BarcodeScanner(app).scanImage(Uri.fromFile(image)).getOrThrow()
        // The expected result holds the text, the format label "QR code", the kind URL and the
        // text again.
        assertEquals(listOf(ScannedCode("https://example.com/menu", "QR code", BarcodeKind.URL, "https://example.com/menu")), codes)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrScannerFindsNothingInAPlainImageAndFailsOnANonImage() = runBlocking {
        // An all-white image holds no code, so the scan succeeds with an empty list; a text file
        // fails outright.
        val blank = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val image = tmp.newFile("blank.png")
        image.outputStream().use { blank.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(emptyList<ScannedCode>(), BarcodeScanner(app).scanImage(Uri.fromFile(image)).getOrThrow())
        val text = tmp.newFile("note.txt").apply { writeText("not an image") }
        assertTrue(BarcodeScanner(app).scanImage(Uri.fromFile(text)).isFailure)
    }

    // --- APK inspector: what it refuses before asking Android to parse a package ---

    private fun zipWith(name: String, vararg entries: Pair<String, String>): File =
        tmp.newFile(name).apply {
            // Writes each pair as a zip entry holding its text. The result is a valid zip that has
            // no AndroidManifest.xml unless one is passed in.
            ZipOutputStream(outputStream()).use { zip ->
                entries.forEach { (path, text) ->
                    zip.putNextEntry(ZipEntry(path))
                    zip.write(text.toByteArray())
                    zip.closeEntry()
                }
            }
        }

    /** Job: the APK inspector reads the picked file and tells why it can't be inspected. */
    @Test
    fun apkInspectorRefusesWhatIsNotAnApk() = runBlocking {
        // Runs the inspection and returns only the exception's message, or null when it succeeds.
        fun failure(file: File) = runCatching { runBlocking { ApkInspector.inspect(app, Uri.fromFile(file)) } }.exceptionOrNull()?.message
        // Three refusals in order: bytes that are not a zip, an empty file, and a zip with no root
        // manifest.
        assertEquals("The selected document is not an APK/ZIP container.", failure(tmp.newFile("fake.apk").apply { writeText("hello") }))
        assertEquals("The selected document is empty.", failure(tmp.newFile("empty.apk")))
        assertEquals(
            "APK must contain exactly one canonical root AndroidManifest.xml.",
            failure(zipWith("nomanifest.apk", "classes.dex" to "dex")),
        )
    }

    // --- APK extractor ---

    private fun installFakeApp(packageName: String, base: File, vararg splits: Pair<String, File>) {
        // Builds package info whose sourceDir points at a real file, so the extractor has bytes to
        // copy.
        val info = PackageInfo().apply {
            this.packageName = packageName
            versionName = "1.2"
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                sourceDir = base.absolutePath
                // takeIf leaves the split arrays null when there are no splits, as for an app made
                // of a single APK.
                splitNames = splits.map { it.first }.toTypedArray().takeIf { it.isNotEmpty() }
                splitSourceDirs = splits.map { it.second.absolutePath }.toTypedArray().takeIf { it.isNotEmpty() }
                enabled = true
            }
        }
        shadowOf(app.packageManager).installPackage(info)
    }

    /** Job: an installed app is listed with its APK and saved, byte for byte, to the picked document. */
    @Test
    fun apkExtractorSavesAnInstalledApp() = runBlocking {
        // 3,000 bytes counting 0, 1, 2 and onward, wrapping at the byte range, so any reordering
        // or truncation breaks the byte comparison below.
        val base = tmp.newFile("base.apk").apply { writeBytes(ByteArray(3_000) { it.toByte() }) }
        installFakeApp("com.example.notes", base)
        // Finds the app through the extractor's own listing rather than through the package
        // manager.
        val listed = ApkInstalledLookup.find(app, "com.example.notes")
        assertEquals(listOf("base.apk"), listed.parts.map { it.name })
        assertEquals(null, listed.blockReason)
        // No block reason and no splits, so only the single base APK is expected to be copied.
        assertFalse(listed.hasSplits)

        val out = ByteArrayOutputStream()
        val target = Uri.parse("content://com.example.documents/out.apk")
        // Backs the target document with an in-memory stream so the written bytes can be compared.
        shadowOf(app.contentResolver).registerOutputStream(target, out)
        val result = InstalledApkRepository.export(app, listed, target, CancellationToken()) {}
        // Success with the display name, one part and all 3,000 bytes written.
        assertEquals(ExportResult.Success(listed.displayName, 1, 3_000L), result)
        assertTrue(base.readBytes().contentEquals(out.toByteArray()))
    }

    @Test
    fun apkSetsZipEveryPartUnderUniqueNamesAndRawPathsAreRefused() = runBlocking {
        val base = tmp.newFile("b.apk").apply { writeText("base") }
        val en = tmp.newFile("s1.apk").apply { writeText("en") }
        val enAgain = tmp.newFile("s2.apk").apply { writeText("EN") }
        // Two splits whose names differ only in case.
        installFakeApp("com.example.split", base, "config.en" to en, "CONFIG.EN" to enAgain)
        val listed = ApkInstalledLookup.find(app, "com.example.split")
        // The second split name clashes with the first when case is ignored, so it gets the suffix
        // _2 while keeping its own spelling.
        assertEquals(listOf("base.apk", "split_config.en.apk", "split_CONFIG.EN_2.apk"), listed.parts.map { it.name })
        // An app with several parts is saved as one zip archive.
        assertTrue(listed.displayName.endsWith(".zip"))

        val out = ByteArrayOutputStream()
        val target = Uri.parse("content://com.example.documents/set.zip")
        shadowOf(app.contentResolver).registerOutputStream(target, out)
        val result = InstalledApkRepository.export(app, listed, target, CancellationToken()) {}
        assertTrue(result.toString(), result is ExportResult.Success)
        // Reads back the entry names in order, to check that every part was zipped under its
        // listed name.
        val names = ZipInputStream(out.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.map { it.name }.toList()
        }
        assertEquals(listOf("base.apk", "split_config.en.apk", "split_CONFIG.EN_2.apk"), names)

        // A file URI as the target is refused with a Failure.
        val refused = InstalledApkRepository.export(app, listed, Uri.fromFile(tmp.newFile("raw.apk")), CancellationToken()) {}
        assertTrue(refused is ExportResult.Failure)
        // A cancelled token stops the export before anything is written.
        val cancelled = CancellationToken().apply { cancel() }
        // Same target as the successful export above, so only the cancelled token explains the
        // Cancelled result.
        val stopped = InstalledApkRepository.export(app, listed, target, cancelled) {}
        assertTrue(stopped.toString(), stopped is ExportResult.Cancelled)
    }

    // --- Widgets ---

    /** Job: both widgets are registered, the storage one measures the storage, and every tile opens its screen. */
    @Test
    fun widgetsAreRegisteredMeasureStorageAndTheirTilesOpenScreens() {
        // Queries this package's receivers for the widget update action, which lists the widget
        // receivers the manifest declares.
        val receivers = app.packageManager.queryBroadcastReceivers(
            Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), 0,
        ).map { it.activityInfo.name }
        assertTrue(receivers.toString(), receivers.containsAll(listOf(StorageWidgetReceiver::class.java.name, QuickActionsWidgetReceiver::class.java.name)))

        val root = android.os.Environment.getExternalStorageDirectory().path
        // Registers 1000 blocks with 250 free and 250 available at the storage root. Robolectric's
        // default block size of 4096 bytes gives the total, and 750 of 1000 blocks used gives 75
        // percent.
        org.robolectric.shadows.ShadowStatFs.registerStats(root, 1000, 250, 250)
        val info = readStorageInfo()
        assertEquals(1000L * 4096, info.totalBytes)
        assertEquals(75, info.usedPercent)

        // Each shortcut tile maps to a route. The tile name and route differ only for recent,
        // which maps to recents.
        listOf("search" to "search", "recent" to "recents", "analyzer" to "analyzer", "vault" to "vault").forEach { (tile, route) ->
            val intent = Intent(com.elmedor.fylofilemanager.MainActivity.ACTION_SHORTCUT, Uri.parse("fylo://shortcut/$tile"))
            assertEquals(route, com.elmedor.fylofilemanager.MainActivity.targetFor(intent))
        }
    }

    /** Job: both widgets compose their RemoteViews (Glance's layouts are in the build's resources). */
    @Test
    fun bothWidgetsCompose() = runBlocking {
        // Composes each widget at 300 by 200 dp, and the resulting RemoteViews must belong to this
        // package.
        listOf(StorageWidget(), QuickActionsWidget()).forEach { widget ->
            val views = widget.compose(app, size = androidx.compose.ui.unit.DpSize(androidx.compose.ui.unit.Dp(300f), androidx.compose.ui.unit.Dp(200f)))
            assertEquals(app.packageName, views.`package`)
        }
    }

    // --- USB storage ---

    /** Job: a mounted drive posts the "Storage connected" notice that opens USB storage; the setting turns it off. */
    @Test
    fun mountedDrivePostsANoticeThatOpensUsbStorageUnlessTurnedOff() {
        // Grants the notification permission so that posting is allowed.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(android.app.NotificationManager::class.java)!!
        val container = (app as com.elmedor.fylofilemanager.FyloApplication).component
        // The USB notice setting must start out on for the first notice to be posted.
        assertTrue(runBlocking(kotlinx.coroutines.Dispatchers.IO) { container.settingsRepository.settingsFlow.first().usbNotifications })
        // A mount broadcast for a volume path; the notice names the volume after the last segment
        // of that path.
        deliver(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/1A2B-3C4D")))
        waitFor("the USB notice") { shadowOf(manager).allNotifications.isNotEmpty() }
        // single also checks that exactly one notice was posted.
        val notice = shadowOf(manager).allNotifications.single()
        assertEquals("Storage connected", notice.extras.getString(android.app.Notification.EXTRA_TITLE))
        assertEquals("1A2B-3C4D is ready — tap to browse it", notice.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString())
        // The notice's content intent must route to usb_storage.
        val open = shadowOf(notice.contentIntent).savedIntent
        assertEquals("usb_storage", com.elmedor.fylofilemanager.MainActivity.targetFor(open))

        manager.cancelAll()
        val vm = SettingsViewModel(container.settingsRepository, container.folderViews)
        UsbNotificationsSetter(vm)(false)
        waitFor("the setting") { runBlocking(kotlinx.coroutines.Dispatchers.IO) { !container.settingsRepository.settingsFlow.first().usbNotifications } }
        // A device attach broadcast sent while the setting is off must post nothing.
        deliver(Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED"))
        // Nothing signals that no notice will come, so the looper is idled 25 times about 20 ms
        // apart, roughly half a second, before the check.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        // Turns the setting back on and waits for it, leaving the store as it started.
        UsbNotificationsSetter(vm)(true)
        waitFor("the setting back on") { runBlocking(kotlinx.coroutines.Dispatchers.IO) { container.settingsRepository.settingsFlow.first().usbNotifications } }
    }

    /**
     * Hands [intent] to the manifest's USB receiver as the system does, with a pending result for
     * its goAsync (Robolectric does not deliver these system broadcasts from sendBroadcast).
     */
    private fun deliver(intent: Intent) {
        // Asserts that the manifest routes the intent to exactly the USB receiver, then delivers
        // the intent to a new instance directly.
        assertEquals(listOf(com.elmedor.fylofilemanager.data.usb.UsbAttachReceiver::class.java), shadowOf(app).getReceiversForIntent(intent).map { it.javaClass })
        val receiver = com.elmedor.fylofilemanager.data.usb.UsbAttachReceiver()
        // Creates a pending result through the shadow's private factory, with result code 0, no
        // data, no extras and not ordered.
        val pending = org.robolectric.shadows.ShadowBroadcastPendingResult::class.java
            .getDeclaredMethod("create", Int::class.javaPrimitiveType, String::class.java, android.os.Bundle::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(null, 0, null, null, false)
        // setPendingResult is hidden API, so it is invoked by reflection; this gives the
        // receiver's goAsync a result to hand back.
        android.content.BroadcastReceiver::class.java.getMethod("setPendingResult", android.content.BroadcastReceiver.PendingResult::class.java)
            .invoke(receiver, pending)
        receiver.onReceive(app, intent)
    }

    // --- Document scanner (Google Play services: stand-in) ---

    /** Job: the scanner's PDF is saved where the user picks; without Play services the scan reports false. */
    @Test
    fun scannedPdfIsSavedToThePickedPlaceAndNoScannerReportsFalse() {
        val activity = Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).setup().get()
        val results = mutableListOf<Boolean>()
        // A launcher whose launch throws. startScan must report false through the callback rather
        // than let the error escape.
        val noLauncher = object : androidx.activity.result.ActivityResultLauncher<androidx.activity.result.IntentSenderRequest>() {
            override fun launch(input: androidx.activity.result.IntentSenderRequest, options: androidx.core.app.ActivityOptionsCompat?) = error("no scanner")
            override fun unregister() = Unit
            override val contract get() = androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult()
        }
        startScan(activity, { results += it }, noLauncher)
        waitFor("the scan to fail") { results.isNotEmpty() }
        assertEquals(listOf(false), results)

        val scanned = tmp.newFile("scan.pdf").apply { writeText("%PDF-1.7 scanned") }
        val names = mutableListOf<String>()
        // Records the suggested file name instead of opening a document picker.
        val createLauncher = object : androidx.activity.result.ActivityResultLauncher<String>() {
            override fun launch(input: String, options: androidx.core.app.ActivityOptionsCompat?) { names += input }
            override fun unregister() = Unit
            override val contract get() = androidx.activity.result.contract.ActivityResultContracts.CreateDocument("application/pdf")
        }
        // Holds the scanned PDF's URI between the scan result and the save; handleScanResult fills
        // it in.
        val pending = androidx.compose.runtime.mutableStateOf<Uri?>(null)
        // A successful scan result carrying the PDF as its data URI.
        handleScanResult(createLauncher, { results += it }, pending, androidx.activity.result.ActivityResult(android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(scanned))))
        // The suggested name is checked only for its prefix and its extension.
        assertTrue(names.single().startsWith("Scan_") && names.single().endsWith(".pdf"))
        val saved = ByteArrayOutputStream()
        val destination = Uri.parse("content://com.example.documents/chosen.pdf")
        shadowOf(app.contentResolver).registerOutputStream(destination, saved)
        // Unconfined runs the copy's coroutine in place until its first suspension.
        saveScannedPdf(kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Unconfined), { results += it }, pending, app, destination)
        waitFor("the copy") { results.size == 2 }
        // The false from the failed scan stays first, and the completed save adds true.
        assertEquals(listOf(false, true), results)
        assertEquals("%PDF-1.7 scanned", saved.toString())
        // A cancelled pick drops the scan.
        saveScannedPdf(kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Unconfined), { results += it }, pending, app, null)
        assertEquals(listOf(false, true, false), results)
    }
}

/** Finds an installed app through the extractor's own listing. */
private object ApkInstalledLookup {
    /**
     * single fails unless the listing holds exactly one entry for the package.
     */
    fun find(context: android.content.Context, packageName: String): InstalledApp =
        runBlocking { InstalledApkRepository.listInstalled(context) }.single { it.packageName == packageName }
}
