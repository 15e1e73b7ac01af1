package unnamed

/**
 * Represents the container and content colors used in the enabled and disabled states.
 *
 * @property containerColor the container color when enabled
 * @property contentColor the content color when enabled
 * @property disabledContainerColor the container color when not enabled
 * @property disabledContentColor the content color when not enabled
 */
class h99 internal constructor(
  val containerColor: Long,
  val contentColor: Long,
  val disabledContainerColor: Long,
  val disabledContentColor: Long
) {
  /**
   * Represents the container color, depending on [enabled] state.
   *
   * @param enabled whether the component is enabled
   */
  internal fun containerColor(enabled: Boolean): Long =
    if (enabled) containerColor else disabledContainerColor

  /**
   * Represents the content color, depending on [enabled] state.
   *
   * @param enabled whether the component is enabled
   */
  internal fun contentColor(enabled: Boolean): Long =
    if (enabled) contentColor else disabledContentColor

  // A value of 16 keeps the current color.
  fun copy(
    containerColor: Long = 16,
    contentColor: Long = 16,
    disabledContainerColor: Long = 16,
    disabledContentColor: Long = 16
  ): h99 =
    h99(
      if (containerColor != 16L) containerColor else this.containerColor,
      if (contentColor != 16L) contentColor else this.contentColor,
      if (disabledContainerColor != 16L) disabledContainerColor else this.disabledContainerColor,
      if (disabledContentColor != 16L) disabledContentColor else this.disabledContentColor
    )

  /**
   * Compares all four colors, so instances that differ only in a disabled color are unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Any other type, or null, is unequal.
    if (other !is h99) return false
    if (!fv2.m(containerColor, other.containerColor)) return false
    if (!fv2.m(contentColor, other.contentColor)) return false
    if (!fv2.m(disabledContainerColor, other.disabledContainerColor)
    ) {
      return false
    }
    if (!fv2.m(disabledContentColor, other.disabledContentColor)
    ) {
      return false
    }
    return true
  }

  override fun hashCode(): Int {
    // Combines the same four colors that equals compares, with the usual multiplier 31, so equal
    // instances hash alike.
    var result = fv2.s(containerColor)
    result = 31 * result + fv2.s(contentColor)
    result = 31 * result + fv2.s(disabledContainerColor)
    result = 31 * result + fv2.s(disabledContentColor)
    return result
  }
}
