package unnamed

import android.util.Xml
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Parses an XML part into an [XNode] tree, names and attributes by local name. The returned node
 * stands for the document itself: its one element child is the part's root element (callers go on
 * with `findChild("document")`, `elementChildren.first()`). Each `p` element (a paragraph) gets its
 * document-order index as [XNode.ordinal]; other elements get -1.
 */
object XmlParser {
    fun parse(input: InputStream): XNode {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(input, null)
        val document = XNode(null, "#document", emptyMap(), -1)
        val stack = ArrayDeque<XNode>().apply { addLast(document) }
        var root: XNode? = null
        var paragraphs = 0
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val attributes = LinkedHashMap<String, String>()
                    for (i in 0 until parser.attributeCount) attributes[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                    val ordinal = if (parser.name == "p") paragraphs++ else -1
                    val node = XNode(parser.prefix, parser.name, attributes, ordinal)
                    stack.lastOrNull()?.children?.add(node)
                    if (root == null) root = node
                    stack.addLast(node)
                }
                XmlPullParser.TEXT -> stack.lastOrNull()?.children?.add(parser.text)
                XmlPullParser.END_TAG -> stack.removeLastOrNull()
            }
            event = parser.next()
        }
        if (root == null) error("The XML part has no root element.")
        return document
    }
}
