package unnamed

import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Image Semantic State key.
 */
internal val imageSemanticStateKey = SemanticsPropertyKey<SubSamplingImageSemanticState>("ImageSemanticState")

/**
 * [imageSemanticStateKey] property for [SemanticsPropertyReceiver].
 */
var SemanticsPropertyReceiver.imageSemanticState by imageSemanticStateKey
