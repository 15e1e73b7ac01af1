package unnamed

import androidx.compose.ui.graphics.vector.ImageVector

/** A titled group of features on the onboarding showcase page. */
data class ShowcaseGroup(val titleRes: Int, val items: List<ShowcaseItem>)

/** One feature of the showcase; [large] ones carry the Pro badge. */
data class ShowcaseItem(val icon: ImageVector, val labelRes: Int, val descRes: Int, val large: Boolean = false)
