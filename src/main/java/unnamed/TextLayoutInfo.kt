package unnamed

open class TextLayoutInfo(
    val layoutCoordinates: PlacedCoordinates?,
    val textLayoutResult: mkj?
) {
    /**
     * Get the bounding box of the holding text, or null when [textLayoutResult] is not set.
     * @param start The start offset in [textLayoutResult].
     * @param end The end offset in [textLayoutResult].
     */
    open fun getBoundingBoxForRange(start: Int, end: Int): rnd? {
        return textLayoutResult?.z(start, end)
    }

    open fun hasVisibleText(): Boolean {
        // This is false without a layout result. Otherwise both checks on the result must hold.
        return textLayoutResult?.let { textLayoutResult ->
            textLayoutResult.l().f() != rlj.a.e() &&
                    textLayoutResult.i()
        } ?: false
    }

    /**
     * Creates a copy of this [TextLayoutInfo] with the values replaced
     * by those of the parameters provided.
     *
     * @param layoutCoordinates the new layout coordinates; the current ones when omitted.
     * @param textLayoutResult the new layout result; the current one when omitted.
     */
    fun copy(
        layoutCoordinates: PlacedCoordinates? = this.layoutCoordinates,
        textLayoutResult: mkj? = this.textLayoutResult
    ): TextLayoutInfo {
        // This always builds a plain TextLayoutInfo, even when called on a subclass.
        return TextLayoutInfo(layoutCoordinates, textLayoutResult)
    }

    companion object {
        /**
         * Empty has no bounding boxes and never reports visible text.
         */
        val Empty = TextLayoutInfo(null, null)
    }
}
