/*
 * Holds immutable text-field state: styled text, a selection and an optional composition range.
 * Both ranges are clamped to the text length when an instance is built. copy and copyWithText go
 * through the primary constructor, so the clamping runs again for every new value. The companion
 * Saver stores only the annotated string and the selection as a two-element list, so a restored
 * value always has a null composition.
 */
package unnamed

import androidx.compose.ui.text.NonNullValueClassSaver

import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.coerceIn

class EditableTextValue(
    val annotatedString: AnnotatedString,
    selection: TextRange = TextRange.Zero,
    composition: TextRange? = null
) {
    /**
     * Wraps a plain string in an AnnotatedString without styles.
     */
    constructor(
        text: String = "",
        selection: TextRange = TextRange.Zero,
        composition: TextRange? = null
    ) : this(AnnotatedString(text), selection, composition)

    /**
     * coerceIn clamps both ends to the range 0 to the text length. For text "abc", TextRange(1,
     * 10) becomes TextRange(1, 3).
     */
    val selection: TextRange = selection.coerceIn(0, annotatedString.text.length)
    /**
     * A null composition stays null, and any other composition is clamped the same way as the
     * selection.
     */
    val composition: TextRange? = composition?.coerceIn(0, annotatedString.text.length)
    val text : String get() = annotatedString.text

    fun copy(
        annotatedString: AnnotatedString = this.annotatedString,
        selection: TextRange = this.selection,
        composition: TextRange? = this.composition
    ): EditableTextValue {
        return EditableTextValue(annotatedString, selection, composition)
    }

    /**
     * Any styling from the current annotated string is dropped. The old selection is clamped to
     * the new text, so a cursor at 5 becomes 2 for the text "ab".
     */
    fun copyWithText(
        text: String,
        selection: TextRange = this.selection,
        composition: TextRange? = this.composition
    ): EditableTextValue {
        return EditableTextValue(AnnotatedString(text), selection, composition)
    }

    /**
     * Two values with the same text but different cursors or compositions are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EditableTextValue) return false
        if (this.selection != other.selection) return false
        if (this.composition != other.composition) return false
        if (this.annotatedString != other.annotatedString) return false
        return true
    }

    /**
     * Combines the same three fields that equals compares, so equal values get equal hashes.
     */
    override fun hashCode(): Int {
        var result = annotatedString.hashCode()
        result = 31 * result + this.selection.hashCode()
        result = 31 * result + (this.composition?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "TextFieldValue(text='$annotatedString', selection=$selection, composition=$composition)"

    companion object {
        /**
         * The saved form is a list with the annotated string at index 0 and the selection at index
         * 1. restore relies on that order.
         */
        val Saver: Saver<EditableTextValue, Any> = Saver(
            save = { listOf(with(TextSavers) { save(it.annotatedString, annotatedStringSaver(), this@Saver) },
                with(TextSavers) { save(it.selection, textRangeSaver(TextRange.Companion), this@Saver) }) },
            restore = {
                val list = it as List<*>
                // A stored `false` counts as absent unless the saver keeps non-null value classes
                val annotatedStringValue = list[0]
                val annotatedString = with(TextSavers) {
                    val restore = annotatedStringSaver()
                    // If either null case applies, the !! below throws instead of producing a
                    // value.
                    if (annotatedStringValue == false && restore !is NonNullValueClassSaver || annotatedStringValue == null) null
                    else restore.restore(annotatedStringValue)
                }!!
                val selectionValue = list[1]
                val selection = with(TextSavers) {
                    val textRangeSaver = textRangeSaver(TextRange.Companion)
                    // This repeats the same absent-value rule for the selection. A null result
                    // here also ends in a thrown exception.
                    if (selectionValue == false && textRangeSaver !is NonNullValueClassSaver || selectionValue == null) null
                    else textRangeSaver.restore(selectionValue)
                }!!

                EditableTextValue(
                    annotatedString = annotatedString,
                    selection = selection
                )
            }
        )
    }
}
