/*
 * Provides a CompositionLocal for SavedStateRegistryOwner. It first looks up the one exposed by
 * the Compose UI module through reflection. If that lookup fails or the getter is deprecated, it
 * creates its own static local, whose default throws.
 */
package unnamed



import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.savedstate.SavedStateRegistryOwner

val LocalSavedStateRegistryOwner: ProvidableCompositionLocal<SavedStateRegistryOwner> =
    reflectedLocalOrNull() ?: staticCompositionLocalOf { missingSavedStateRegistryOwner() }

// Reuses the UI module's local when it is present and its getter carries no Deprecated annotation.
private fun reflectedLocalOrNull(): ProvidableCompositionLocal<SavedStateRegistryOwner>? {
    // A failure in loading the class, finding the getter or invoking it becomes null through
    // getOrNull, which selects the fallback local.
    return runCatching {
        val compositionLocalsClass = SavedStateRegistryOwner::class.java.classLoader!!
            .loadClass("androidx.compose.ui.platform.AndroidCompositionLocals_androidKt")
        val getter = compositionLocalsClass.getMethod("getLocalSavedStateRegistryOwner")
        if (getter.annotations.any { it is Deprecated }) {
            null
        } else {
            // The getter is invoked with a null receiver, as a static method, and a result of
            // another type becomes null through as?.
            @Suppress("UNCHECKED_CAST")
            getter.invoke(null) as? ProvidableCompositionLocal<SavedStateRegistryOwner>
        }
    }.getOrNull()
}

/**
 * Returns Nothing, so reading the fallback local without a provider fails at that read.
 */
private fun missingSavedStateRegistryOwner(): Nothing {
    throw IllegalStateException("CompositionLocal LocalSavedStateRegistryOwner not present")
}
