package unnamed

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Whether gestures may give haptic feedback (the haptics setting); on unless the shell says otherwise. */
val LocalHapticFeedbackEnabled: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }
