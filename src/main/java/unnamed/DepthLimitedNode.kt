package unnamed

/**
 * maxDepth defaults to Integer.MAX_VALUE, and children starts empty.
 */
abstract class DepthLimitedNode(
    var maxDepth: Int = Integer.MAX_VALUE,
    val resetsDepthForChildren: Boolean = false,
) : kh6 {
    val children = mutableListOf<kh6>()

    /** Children joined one per line, each line indented by two spaces. */
    fun toIndentedString(): String = nti.i(children.joinToString(",\n"), "  ")
}
