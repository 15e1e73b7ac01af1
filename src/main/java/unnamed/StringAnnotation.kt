package unnamed

/** An annotation known to contain string content. */
@JvmInline
internal value class StringAnnotation(val value: String) : Annotation
