package unnamed

import androidx.compose.ui.unit.IntSize

import android.os.Build

fun hasGainmapOf(image: SizedSurface): Boolean {
    return image.hasGainmapCompat()
}

fun packedSizeOf(image: SizedSurface): Long {
    return image.packedSize()
}

/** Gainmaps can only be queried from API 34 on; older releases report none. */
fun SizedSurface.hasGainmapCompat(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        return AndroidBitmaps.toAndroidBitmap(this).hasGainmap()
    }
    return false
}

/** Packs width into the high and height into the low 32 bits. */
fun SizedSurface.packedSize(): Long {
    // Masking height stops a negative value from sign-extending into the width bits; width 3,
    // height 2 gives 0x0000000300000002.
    return IntSize.fromPacked((width.toLong() shl 32) or (height.toLong() and 4294967295L))
}
