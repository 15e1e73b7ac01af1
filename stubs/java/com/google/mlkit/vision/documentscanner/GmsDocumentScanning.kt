// Stand-in for ML Kit's document scanner (com.google.android.gms:play-services-mlkit-document-scanner
// runs inside Google Play services and is not served on Maven Central): the options builder, the
// client whose start-scan intent fails as it does on a device without Play services, and the result
// read back from the scanner's activity result (its data URI taken as the scanned PDF).
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GmsDocumentScannerOptions private constructor() {
    class Builder {
        fun setGalleryImportAllowed(allowed: Boolean): Builder = this
        fun setPageLimit(limit: Int): Builder = this
        fun setResultFormats(format: Int, vararg more: Int): Builder = this
        fun setScannerMode(mode: Int): Builder = this
        fun build(): GmsDocumentScannerOptions = GmsDocumentScannerOptions()
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val RESULT_FORMAT_PDF = 102
        const val SCANNER_MODE_FULL = 1
    }
}

class GmsDocumentScanner internal constructor() {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> =
        Tasks.forException(IllegalStateException("The document scanner needs Google Play services."))
}

object GmsDocumentScanning {
    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = GmsDocumentScanner()
}

class GmsDocumentScanningResult private constructor(val pdf: Pdf?) {
    class Pdf(val uri: Uri, val pageCount: Int)

    companion object {
        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? =
            intent?.data?.let { GmsDocumentScanningResult(Pdf(it, 1)) }
    }
}
