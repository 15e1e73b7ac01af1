/*
 * Lists the image viewer's three scaling choices, each pairing a label and icon with the
 * ContentScale the picture is drawn with.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CropFree
import androidx.compose.material.icons.outlined.FitScreen
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale

/** How the image viewer scales a picture into the screen. */
enum class FitMode(val label: String, val icon: ImageVector, val contentScale: ContentScale) {
    FIT("Fit", Icons.Outlined.FitScreen, ContentScale.Fit),
    /**
     * FILL maps to Crop: the picture covers the screen and its overflowing edges are cut off.
     */
    FILL("Fill", Icons.Outlined.Fullscreen, ContentScale.Crop),
    ORIGINAL("Original", Icons.Outlined.CropFree, ContentScale.None),
}
