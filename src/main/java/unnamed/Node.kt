package unnamed

/** The DOCX HTML writer's name for a parsed XML element. */
typealias Node = XNode
