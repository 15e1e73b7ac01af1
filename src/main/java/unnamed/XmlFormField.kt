/*
 * Pairs an XML element with its original text and an editable copy.
 */
package unnamed

import org.w3c.dom.Element

internal class XmlFormField(
    val element: Element,
    private val fieldName: String,
    val placeholder: String?,
    value: String
) {
    val originalText = value
    var text = value
}
