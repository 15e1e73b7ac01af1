/*
 * Supplies default text field styling: all eight color slots are fixed at ColorStateValue.Default.
 * The enabled flag, the focus and blur callbacks and the shape stay mutable, starting as true, the
 * no-op listeners and TextFieldColorHolder.DefaultShape, so callers can replace just those.
 */
package unnamed

class TextFieldColorState : TextFieldColorHolder {
    override var enabled: Boolean = true
    override val unfocusedColor: ColorStateValue = ColorStateValue.Default
    override val disabledColor: ColorStateValue = ColorStateValue.Default
    override val errorColor: ColorStateValue = ColorStateValue.Default
    override val placeholderColor: ColorStateValue = ColorStateValue.Default
    override val leadingIconColor: ColorStateValue = ColorStateValue.Default
    override val trailingIconColor: ColorStateValue = ColorStateValue.Default
    override val labelColor: ColorStateValue = ColorStateValue.Default
    override val cursorColor: ColorStateValue = ColorStateValue.Default
    override var onFocusChanged: (FocusEvent) -> Unit = NoOpFocusListener
    override var onBlurred: (FocusEvent) -> Unit = NoOpBlurListener
    override var shape: FieldShape = TextFieldColorHolder.DefaultShape
}
