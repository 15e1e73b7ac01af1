package unnamed

/**
 * Created with null, which matches css reading null when nothing is stored.
 */
internal val ContentKey: n27.c<String?> = n27.c<String?>(null)

/** The CSS string stored under [ContentKey], or null when none was set. */
internal val oad.css: String? get() = o27.b(this, ContentKey)
