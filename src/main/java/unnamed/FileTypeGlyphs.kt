package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Book
import androidx.compose.material.icons.rounded.ViewInAr
import androidx.compose.ui.graphics.vector.ImageVector

/** Glyph of Jupyter notebooks (.ipynb) in the file lists. */
val Icons.Rounded.Notebook: ImageVector get() = Icons.Rounded.Book

/** Glyph of Minecraft packs and worlds (.mcpack, .mcworld...) in the file lists. */
val Icons.Rounded.Minecraft: ImageVector get() = Icons.Rounded.ViewInAr
