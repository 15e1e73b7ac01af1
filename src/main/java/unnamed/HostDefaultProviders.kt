/*
 * Holds a HostDefaultProvider CompositionLocal whose default throws, so reading it without a
 * provided value fails.
 */
package unnamed

import androidx.compose.runtime.HostDefaultProvider

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

val LocalHostDefaultProvider: ProvidableCompositionLocal<HostDefaultProvider> =
    compositionLocalOf { error("CompositionLocal LocalHostDefaultProvider not present") }
