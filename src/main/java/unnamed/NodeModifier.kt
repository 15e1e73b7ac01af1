/*
 * Holds seven styling values, defines equality and hashing over exactly those values, and copies
 * them onto a node through applyTo.
 */
package unnamed

abstract class NodeModifier<N : ModifierNode>(
    open val color: fv2,
    open val secondaryColor: fv2,
    open val start: fui,
    open val end: fui,
    open val width: kv5,
    open val height: kv5,
    open val cornerRadius: kv5,
) : q7c<N>() {

    /**
     * Any NodeModifier subclass counts as a match, so two different subclasses with the same seven
     * values compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NodeModifier<*>) return false

        if (color != other.color) return false
        if (secondaryColor != other.secondaryColor) return false
        if (start != other.start) return false
        if (end != other.end) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (cornerRadius != other.cornerRadius) return false

        return true
    }

    /**
     * Folds the same seven fields with the 31 multiplier, so objects equal under equals share a
     * hash.
     */
    override fun hashCode(): Int {
        var result = color.hashCode()
        result = 31 * result + secondaryColor.hashCode()
        result = 31 * result + start.hashCode()
        result = 31 * result + end.hashCode()
        result = 31 * result + width.hashCode()
        result = 31 * result + height.hashCode()
        result = 31 * result + cornerRadius.hashCode()
        return result
    }

    /**
     * The qualified this@NodeModifier is needed because the receiver node has properties with the
     * same names.
     */
    open fun N.applyTo() {
        this.color = this@NodeModifier.color
        this.secondaryColor = this@NodeModifier.secondaryColor
        this.start = this@NodeModifier.start
        this.end = this@NodeModifier.end
        this.width = this@NodeModifier.width
        this.height = this@NodeModifier.height
        this.cornerRadius = this@NodeModifier.cornerRadius
    }
}
