/*
 * Builds a home-screen widget that reads storage info and renders it inside the Glance theme,
 * offering three responsive sizes.
 */
package unnamed

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class StorageWidget : GlanceAppWidget() {

    /**
     * Responsive mode makes Glance compose the content once for each listed size, so the launcher
     * can show whichever fits.
     */
    private val responsiveSizes = SizeMode.Responsive(
        setOf(
            SmallSize,
            WideSize,
            LargeSize,
        )
    )

    override val sizeMode: SizeMode = responsiveSizes

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Read once before composition, so every size renders the same snapshot.
        val storageInfo = readStorageInfo()

        provideContent {
            GlanceTheme {
                StorageContent(info = storageInfo)
            }
        }
    }
}
