package unnamed

import org.w3c.dom.Element
import org.w3c.dom.Node

/** DOM lookups by local name, so a namespace prefix plays no part. */
object XmlElements {
    /** Every element below [node] with [localName], in document order. */
    fun elementsByTag(node: Node, localName: String): List<Element> {
        val list = when (node) {
            is org.w3c.dom.Document -> node.getElementsByTagNameNS("*", localName)
            is Element -> node.getElementsByTagNameNS("*", localName)
            else -> return emptyList()
        }
        return (0 until list.length).map { list.item(it) as Element }
    }

    /** Direct element children of [element]. */
    fun childElements(element: Element): List<Element> {
        val nodes = element.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
    }

    /** Direct element children of [element] with [localName]. */
    fun childElementsByTag(element: Element, localName: String): List<Element> =
        childElements(element).filter { (it.localName ?: it.nodeName.substringAfter(':')) == localName }
}
