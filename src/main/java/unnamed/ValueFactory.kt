package unnamed

/**
 * Builds [LazyValue] instances that hold a constant value, set when the instance is created.
 */
public open class ValueFactory {
    public companion object {
        /**
         * JvmStatic lets Java callers write ValueFactory.of(x) without going through Companion.
         */
        @JvmStatic
        public fun <T> of(value: T): LazyValue<T> = InitializedValue(value)
    }
}
