/*
 * Holds the seven colors of a navigation item as Long values and picks the right one for the
 * item's state. iconColor and textColor map the enabled and selected flags to a field, and copy
 * overrides chosen fields. equals and hashCode compare the colors through ColorValue.areEqual and
 * ColorValue.hash.
 */
package unnamed

class NavigationItemColors(
    val selectedIconColor: Long,
    val selectedTextColor: Long,
    val selectedIndicatorColor: Long,
    val unselectedIconColor: Long,
    val unselectedTextColor: Long,
    val disabledIconColor: Long,
    val disabledTextColor: Long,
) {
    // An argument equal to 16L keeps this instance's value for that color.
    fun copy(
        selectedIconColor: Long,
        selectedTextColor: Long,
        selectedIndicatorColor: Long,
        unselectedIconColor: Long,
        unselectedTextColor: Long,
        disabledIconColor: Long,
        disabledTextColor: Long,
    ): NavigationItemColors {
        // Each argument is checked on its own. For example, copy(c, 16L, 16L, 16L, 16L, 16L, 16L)
        // returns an instance that differs only in selectedIconColor, which becomes c. No field
        // can be set to the value 16L itself through copy.
        return NavigationItemColors(
            if (selectedIconColor != 16L) selectedIconColor else this.selectedIconColor,
            if (selectedTextColor != 16L) selectedTextColor else this.selectedTextColor,
            if (selectedIndicatorColor != 16L) selectedIndicatorColor else this.selectedIndicatorColor,
            if (unselectedIconColor != 16L) unselectedIconColor else this.unselectedIconColor,
            if (unselectedTextColor != 16L) unselectedTextColor else this.unselectedTextColor,
            if (disabledIconColor != 16L) disabledIconColor else this.disabledIconColor,
            if (disabledTextColor != 16L) disabledTextColor else this.disabledTextColor,
        )
    }

    /**
     * enabled is checked before selected, so a disabled item gets disabledIconColor even when it
     * is selected. For example, (selected=true, enabled=false) returns disabledIconColor, and
     * (true, true) returns selectedIconColor.
     */
    public fun iconColor(selected: Boolean, enabled: Boolean): Long {
        return if (!enabled) {
            this.disabledIconColor
        } else {
            if (selected) {
                this.selectedIconColor
            } else {
                this.unselectedIconColor
            }
        }
    }

    /**
     * Uses the same precedence as iconColor. Neither method returns selectedIndicatorColor, which
     * callers read from the field directly.
     */
    public fun textColor(selected: Boolean, enabled: Boolean): Long {
        return if (!enabled) {
            this.disabledTextColor
        } else {
            if (selected) {
                this.selectedTextColor
            } else {
                this.unselectedTextColor
            }
        }
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || other !is NavigationItemColors) {
            return false
        }
        val otherItemColors = other as NavigationItemColors
        // All seven fields must match. The check order differs from the constructor's order, but
        // each field is checked once.
        if (!ColorValue.areEqual(this.selectedIconColor, otherItemColors.selectedIconColor)) {
            return false
        }
        if (!ColorValue.areEqual(this.unselectedIconColor, otherItemColors.unselectedIconColor)) {
            return false
        }
        if (!ColorValue.areEqual(this.selectedTextColor, otherItemColors.selectedTextColor)) {
            return false
        }
        if (!ColorValue.areEqual(this.unselectedTextColor, otherItemColors.unselectedTextColor)) {
            return false
        }
        if (!ColorValue.areEqual(this.selectedIndicatorColor, otherItemColors.selectedIndicatorColor)) {
            return false
        }
        if (!ColorValue.areEqual(this.disabledIconColor, otherItemColors.disabledIconColor)) {
            return false
        }
        return if (!ColorValue.areEqual(this.disabledTextColor, otherItemColors.disabledTextColor)) {
            false
        } else true
    }

    /**
     * Folds the seven hashes with multiplier 31 in the same field order that equals uses. Equal
     * instances hash alike as long as ColorValue.hash agrees with ColorValue.areEqual.
     */
    public override fun hashCode(): Int {
        return (
                (
                        (
                                (
                                        (
                                                (
                                                        ColorValue.hash(this.selectedIconColor) * 31
                                                                + ColorValue.hash(this.unselectedIconColor)
                                                ) * 31
                                                        + ColorValue.hash(this.selectedTextColor)
                                        ) * 31
                                                + ColorValue.hash(this.unselectedTextColor)
                                ) * 31
                                        + ColorValue.hash(this.selectedIndicatorColor)
                        ) * 31
                                + ColorValue.hash(this.disabledIconColor)
                ) * 31
                        + ColorValue.hash(this.disabledTextColor)
                )
    }
}
