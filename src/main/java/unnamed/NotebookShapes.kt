package unnamed

import androidx.compose.ui.graphics.Shape

/** Shapes of the notebook-style (grouped card) screens, under the names those screens use. */
object NotebookShapes {
    val medium: Shape = AppShapes.medium
    val large: Shape = AppShapes.large
    val card: Shape = AppShapes.card
    val banner: Shape = AppShapes.large
}
