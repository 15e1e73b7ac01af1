/*
 * Reads barcodes from an image at a URI with ML Kit and turns each one into a ScannedCode that
 * carries a format name, a kind and text for display. scanImage decodes the image, runs the lazily
 * created scanner and sends every result through toBarcodeItem. toBarcodeItem picks the value and
 * kind, then calls formatName and displayValue to fill in the readable fields. The scanner client
 * is built on the first scan and reused by every later call on the same instance.
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class BarcodeScanner(private val context: Context) {

    // A format mask of 0 lets the scanner look for every supported format
    private val scanner by lazy { BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(0).build()) }

    /**
     * Runs on the IO dispatcher because Tasks.await blocks the thread until the scan task ends. A
     * failure while loading the file or scanning comes back as Result.failure.
     */
    suspend fun scanImage(uri: Uri): Result<List<ScannedCode>> = withContext(Dispatchers.IO) {
        try {
            val inputImage = InputImage.fromFilePath(context, uri)
            val barcodes = Tasks.await(scanner.process(inputImage))
            // Barcodes with no value are dropped, so the list can be shorter than the number
            // detected, or empty.
            Result.success(barcodes.mapNotNull { it.toBarcodeItem() })
        } catch (e: CancellationException) {
            // Cancellation is rethrown instead of wrapped, so a cancelled caller is not handed a
            // failed Result.
            throw e
        } catch (e: Exception) { Result.failure(e) }
    }

    // Maps the scanner's format bit flags to readable names
    fun formatName(format: Int): String = when (format) {
        256 -> "QR code"
        32 -> "EAN-13"
        64 -> "EAN-8"
        512 -> "UPC-A"
        1024 -> "UPC-E"
        1 -> "Code 128"
        2 -> "Code 39"
        4 -> "Code 93"
        128 -> "ITF"
        2048 -> "PDF417"
        16 -> "Data Matrix"
        4096 -> "Aztec"
        // Any value not listed, including a combination of several flags, falls through to the
        // generic label.
        8 -> "Codabar"
        else -> "Barcode"
    }

    private fun Barcode.toBarcodeItem(): ScannedCode? {
        // Prefers rawValue over displayValue; when both are null the code yields null and is skipped
        val value = rawValue ?: displayValue ?: return null
        // Value-type codes reported by the scanner
        val kind = when (valueType) {
            8 -> BarcodeKind.URL
            2 -> BarcodeKind.EMAIL
            4 -> BarcodeKind.PHONE
            9 -> BarcodeKind.WIFI
            10 -> BarcodeKind.GEO
            1 -> BarcodeKind.CONTACT
            11 -> BarcodeKind.CALENDAR
            6 -> BarcodeKind.SMS
            5 -> BarcodeKind.PRODUCT
            7 -> BarcodeKind.TEXT
            else -> BarcodeKind.OTHER
        }
        // The chosen value is stored as rawValue even when it came from displayValue.
        return ScannedCode(
            rawValue = value,
            format = formatName(format),
            kind = kind,
            displayValue = displayValue(kind, value),
        )
    }

    /**
     * Most kinds fall back to the raw value when their structured field is missing, but WIFI,
     * CONTACT and CALENDAR fall back to fixed labels instead.
     */
    private fun Barcode.displayValue(kind: BarcodeKind, raw: String): String = when (kind) {
        BarcodeKind.EMAIL -> email?.address ?: raw
        BarcodeKind.PHONE -> phone?.number ?: raw
        // A Wi-Fi code with a null ssid still shows Network "" rather than the fallback label.
        BarcodeKind.WIFI -> wifi?.let { "Network \"${it.ssid.orEmpty()}\"" } ?: "Wi-Fi network"
        BarcodeKind.GEO -> geoPoint?.let { "${it.lat}, ${it.lng}" } ?: raw
        // A formatted name that is blank is treated like a missing one, so it yields "Contact
        // card".
        BarcodeKind.CONTACT -> contactInfo?.let { it.name?.formattedName?.takeIf { n -> n.isNotBlank() } } ?: "Contact card"
        // Null parts become empty, so an SMS with number 100 and no message shows "100: ".
        BarcodeKind.SMS -> sms?.let { "${it.phoneNumber.orEmpty()}: ${it.message.orEmpty()}" } ?: raw
        BarcodeKind.CALENDAR -> calendarEvent?.description ?: "Calendar event"
        else -> raw
    }
}
