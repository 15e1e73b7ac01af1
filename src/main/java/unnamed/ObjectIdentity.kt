package unnamed

/**
 * Returns a string in the form `"ClassName@hex7digit"`, e.g. `Elm@1a2b3c4`, built from the class
 * name of [obj] and its [identity hash code][System.identityHashCode].
 *
 * @param obj The object to produce an identity string for.
 * @param overrideClassName An optional name to use instead of the class name of [obj].
 *   Pass `null` to use the runtime class.
 */
internal fun identityString(
    obj: Any,
    overrideClassName: String?,
): String {
    val resolvedName =
        overrideClassName
            ?: if (obj.javaClass.isAnonymousClass) {
                // Anonymous classes have no simple name, so use the full class name instead.
                obj.javaClass.name
            } else {
                obj.javaClass.simpleName
            }
    // A hash of 255 prints as 00000ff. Values needing more than seven hex digits print in full,
    // never truncated.
    return "$resolvedName@${String.format("%07x", System.identityHashCode(obj))}"
}
