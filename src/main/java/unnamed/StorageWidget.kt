package unnamed

import android.content.Context

class StorageWidget : ml8() {

    private val sizeMode = y1i.b(
        setOf(
            ov5.c(getSmallSize()),
            ov5.c(getWideSize()),
            ov5.c(getLargeSize())
        )
    )

    override fun d(): y1i.b = sizeMode

    override suspend fun provideGlance(context: Context, id: ql8) {
        // Storage info is read once per provideGlance call, before composing, so the content shows
        // that one reading.
        val storageInfo = getStorageInfo()

        nl8.a(this) {
            wl8.a {
                PreviewStorageContent(storageInfo = storageInfo)
            }
        }
    }
}
