// Stand-in for ML Kit's barcode scanning client (com.google.mlkit:barcode-scanning is not served on
// Maven Central): BarcodeScanning.getClient, BarcodeScannerOptions and BarcodeScanner.process, shaped as
// the ML Kit calls the app makes, with the real decoding done by ZXing (com.google.zxing:core).
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = moreFormats.fold(format) { all, next -> all or next }
            return this
        }

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
    /** Every code ZXing finds in the image, as a completed task (an empty list when none is found). */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val hints = mapOf(DecodeHintType.TRY_HARDER to true)
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(binary, hints).toList()
        } catch (e: NotFoundException) {
            emptyList()
        }
        val wanted = options.formats
        Tasks.forResult(
            results.map { Barcode(it) }
                .filter { wanted == Barcode.FORMAT_ALL_FORMATS || it.format and wanted != 0 }
                .distinctBy { it.format to it.rawValue },
        )
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
