package unnamed

import android.os.Bundle
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Without a provider, readers get a new empty Bundle from the default factory rather than an
 * error.
 */
object BundleHolder {
    // Composition local supplying a Bundle; an empty one by default.
    val defaultBundle: ProvidableCompositionLocal<Bundle> = compositionLocalOf { Bundle() }
}
