package unnamed

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/** DOM lookups by local name, so a namespace prefix plays no part. */
object XmlElements {
    /** A namespace-aware builder that expands no entity references. */
    fun documentBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        // Not every parser supports this feature. Where it does, any DOCTYPE makes parsing
        // fail.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        factory.isExpandEntityReferences = false
        return factory.newDocumentBuilder()
    }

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
