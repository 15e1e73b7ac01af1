package unnamed

import androidx.compose.ui.text.font.FontFamily

/** Font for code and source text in the viewers. */
val CodeFontFamily: FontFamily = FontFamily.Monospace
