package unnamed

import androidx.compose.runtime.MutableIntState

/**
 * An observable count (page counts, revisions, match counts) that screens and their tasks share.
 */
typealias CountHolder = MutableIntState
