package unnamed

/** A line break inside an edited paragraph; [DocxEditor] writes it as a w:br run. */
object LineBreak : Piece
