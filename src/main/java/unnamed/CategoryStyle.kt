/*
 * Maps each FileCategory to a fixed accent colour and a Material icon. Both mappings are
 * exhaustive when expressions with no else branch, so adding a category value fails to compile
 * until it gets a colour and an icon.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.TextSnippet
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** The accent colour a category's tiles and cards are tinted with. */
fun FileCategory.categoryColor(): Color = when (this) {
    // The colours are 0xAARRGGBB values with a fully opaque alpha byte.
    FileCategory.FOLDER -> Color(0xFFF9A825)
    FileCategory.IMAGE -> Color(0xFF43A047)
    FileCategory.VIDEO -> Color(0xFFE53935)
    FileCategory.AUDIO -> Color(0xFF8E24AA)
    FileCategory.PDF -> Color(0xFFD32F2F)
    FileCategory.EBOOK -> Color(0xFF6D4C41)
    FileCategory.PRESENTATION -> Color(0xFFF4511E)
    FileCategory.DOCUMENT -> Color(0xFF1E88E5)
    FileCategory.ARCHIVE -> Color(0xFF757575)
    FileCategory.APK -> Color(0xFF00897B)
    FileCategory.CODE -> Color(0xFF3949AB)
    FileCategory.TEXT -> Color(0xFF546E7A)
    FileCategory.OTHER -> Color(0xFF78909C)
}

/**
 * The extension function and this top-level function would both compile to a static
 * categoryColor(FileCategory) on the same JVM class, so this one needs a different JVM name.
 */
@JvmName("categoryColorOf")
fun categoryColor(category: FileCategory): Color = category.categoryColor()

/** The icon that stands for a category. */
fun categoryIcon(category: FileCategory): ImageVector = when (category) {
    FileCategory.FOLDER -> Icons.Filled.Folder
    FileCategory.IMAGE -> Icons.Filled.Image
    FileCategory.VIDEO -> Icons.Filled.VideoFile
    FileCategory.AUDIO -> Icons.Filled.Audiotrack
    FileCategory.PDF -> Icons.Filled.PictureAsPdf
    // MenuBook and InsertDriveFile come from the AutoMirrored set, so they flip in right-to-left
    // layouts.
    FileCategory.EBOOK -> Icons.AutoMirrored.Filled.MenuBook
    FileCategory.PRESENTATION -> Icons.Filled.Slideshow
    FileCategory.DOCUMENT -> Icons.Filled.Description
    FileCategory.ARCHIVE -> Icons.Filled.FolderZip
    FileCategory.APK -> Icons.Filled.Android
    FileCategory.CODE -> Icons.Filled.Code
    FileCategory.TEXT -> Icons.Filled.TextSnippet
    FileCategory.OTHER -> Icons.AutoMirrored.Filled.InsertDriveFile
}
