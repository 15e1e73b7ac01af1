package unnamed

/**
 * Base type for values that are serialized as a list of strings.
 */
abstract class StringListNavType<T>(
    isNullableAllowed: Boolean,
) : ModeOption<T>(isNullableAllowed) {

    abstract val defaultValue: T
        get

    /**
     * Produces the strings this value is serialized as.
     */
    abstract fun toStringList(value: T): List<String>

}
