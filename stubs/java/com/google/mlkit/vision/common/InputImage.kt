// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common is not served on Maven Central):
// only InputImage.fromFilePath, which here decodes the picked image into a Bitmap for the zxing-backed
// barcode scanner stand-in (see ../barcode/BarcodeScanning.kt).
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        /** Decodes the image at [uri]; throws IOException when it can't be read or isn't an image. */
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Could not read an image from $uri")
            return InputImage(bitmap)
        }
    }
}
