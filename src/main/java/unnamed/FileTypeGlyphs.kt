package unnamed

import androidx.compose.material.icons.rounded.Book
import androidx.compose.material.icons.rounded.ViewInAr
import androidx.compose.ui.graphics.vector.ImageVector

/** Glyph of Jupyter notebooks (.ipynb) in the file lists. */
val IconGroup.Notebook: ImageVector get() = IconGroup.Book

/** Glyph of Minecraft packs and worlds (.mcpack, .mcworld...) in the file lists. */
val IconGroup.Minecraft: ImageVector get() = IconGroup.ViewInAr
