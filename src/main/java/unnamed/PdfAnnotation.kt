package unnamed

import androidx.compose.ui.geometry.Offset

/** One stroke drawn on a PDF page: its tool, ARGB colour and points as fractions of the page. */
data class PdfAnnotation(val type: AnnotationType, val color: Long, val points: List<Offset>)
