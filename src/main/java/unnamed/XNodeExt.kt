package unnamed

// Accessor forms under which the Office renderers read an [XNode] and format their output values.

/** The element children only, in document order. */
fun XNode.getElementChildren(): List<XNode> = elementChildren

/** The element's local name. */
fun XNode.getName(): String = name

/** The element's local name (names are stored without their prefix). */
fun XNode.getLocalName(): String = name

/** The element's own and descendant text, concatenated. */
fun XNode.getTextContent(): String = getText()

fun XNode.getAttributes(): Map<String, String> = attributes

/** The local name, as the text writers call it. */
val XNode.tag: String get() = name

/** The concatenated text content. */
val XNode.text: String get() = getText()

/**
 * This node when it is itself named [localName] (a part's root element), otherwise its first child
 * of that name.
 */
fun XNode.findChildOrNull(localName: String): XNode? = if (name == localName) this else findChild(localName)

/** The first child that is a colour element. */
fun XNode.findFirstMatchingChild(): XNode? = ColorParser.findFirstMatchingChild(this)

fun Float.formatFloat(): String = ColorParser.formatFloat(this)

fun String.escapeXml(): String = ColorParser.escapeXml(this)

fun Long.emuToPixels(): Float = ColorParser.emuToPixels(this)
