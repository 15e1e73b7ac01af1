package unnamed

/** One undoable change of the PPTX editor; [Presentation.apply] does and undoes it. */
sealed class EditOp {
    /** Item [index] of [slide] changed from [previous] to [text] (a run of typing updates [text]). */
    class TextEdit(val slide: Slide, val index: Int, val previous: String, var text: String) : EditOp()

    /** The slide at [from] moved to [to]. */
    class Move(val from: Int, val to: Int) : EditOp()

    /** [slide] was put at [index]. */
    class Insert(val index: Int, val slide: Slide) : EditOp()

    /** [slide] was taken from [index]. */
    class Remove(val index: Int, val slide: Slide) : EditOp()
}
