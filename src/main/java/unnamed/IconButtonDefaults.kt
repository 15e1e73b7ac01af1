/*
 * Shared icon button constants: sizes and paddings are passed through kv5.l, while the corner
 * value stays a raw 50. The content color type and disabled style both come from gph.a.p().
 */
package unnamed

public object IconButtonDefaults {

    public val IconSize: Float = kv5.l(24.0f)

    public val iconLargeSize: Float = kv5.l(26.0f)

    public val OutlineWidth: Float = kv5.l(2.0f)

    public val IconButtonSize: Float = kv5.l(56.0f)

    public val IconButtonBoundsSize: Float = kv5.l(24.0f)

    public val ButtonCornerPercent: Float = 50.0f

    public val IconButtonHorizontalPadding: Float = kv5.l(15.0f)

    public val IconButtonVerticalPadding: Float = kv5.l(15.0f)

    public val IconButtonShape: aph = aph.CornerFull

    public val IconButtonStyle: cm4 = gph.a.m()

    public val IconButtonContentColorType: cm4 = gph.a.p()

    public val IconButtonDisabledStyle: cm4 = gph.a.p()

}
