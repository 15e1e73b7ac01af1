package unnamed

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Sizes of the gallery view, whose grid fits as many fixed-size tiles as the width allows. */
object GalleryDimens {
    val tileSize: Dp = 112.dp
}
