package unnamed

/**
 * Every holder is built by AtomicCountHolderFactory from value.
 */
fun create(value: Int): CountHolder =
    AtomicCountHolderFactory.create(value)
