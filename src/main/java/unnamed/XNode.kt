package unnamed

import kotlin.math.roundToInt
import kotlin.sequences.Sequence

/**
 * A parsed XML element: its prefix, local name, attributes, ordinal and ordered children. Text children
 * are plain [String]s (concatenate them via [appendTo] / [getText]); element children are [XNode]s.
 */
class XNode(val prefix: String?, val name: String, val attributes: Map<String, String>, val ordinal: Int) {
    /**
     * Holds text runs as String and elements as XNode, mixed in document order; appendTo ignores
     * any other type.
     */
    val children = ArrayList<Any>(2)

    /** The element children only, in document order. */
    val elementChildren: List<XNode>
        get() = children.filterIsInstance<XNode>()

    fun getAttribute(localName: String): String? = attributes[localName]

    /**
     * Returns the first match only, compared by local name alone, so the prefix plays no part.
     */
    fun findChild(localName: String): XNode? =
        children.firstNotNullOfOrNull { if (it is XNode && it.name == localName) it else null }

    fun findChildren(localName: String): List<XNode> =
        children.filterIsInstance<XNode>().filter { it.name == localName }

    /** All descendants with [localName], depth-first (a node before its children, siblings in document order). */
    fun descendants(localName: String): Sequence<XNode> = sequence {
        for (c in children) {
            if (c is XNode) {
                // A matching element is still searched, so nested matches follow their matching
                // ancestor.
                if (c.name == localName) yield(c)
                yieldAll(c.descendants(localName))
            }
        }
    }

    /**
     * Integer attribute value — parses it as an Int and, failing that, as a float rounded to the nearest
     * integer.
     */
    fun getIntAttribute(localName: String): Int? =
        getAttribute(localName)?.toIntOrNull() ?: getAttribute(localName)?.toDoubleOrNull()?.roundToInt()

    /** Long attribute value, or null when it is missing or not a valid Long. */
    fun getLongAttribute(localName: String): Long? = getAttribute(localName)?.toLongOrNull()

    fun appendTo(sb: StringBuilder) {
        for (c in children) when (c) {
            is String -> sb.append(c)
            is XNode -> c.appendTo(sb)
        }
    }

    /**
     * Concatenates descendant text with no separators: children "a", <b>c</b>, "d" give "acd".
     */
    fun getText(): String = buildString { appendTo(this) }
}
