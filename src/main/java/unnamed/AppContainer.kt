package unnamed

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The app's one container: each shared object is created once, on first use, under the names its
 * callers read.
 */
class AppContainer(context: Context) {
    val context: Context = context.applicationContext
}

val LocalAppContainer: ProvidableCompositionLocal<AppContainer> =
    staticCompositionLocalOf { error("No AppContainer provided") }
