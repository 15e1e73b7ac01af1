package unnamed

internal fun copyStringTo(source: String, destination: CharArray, destinationOffset: Int) {
    source.copyCharsTo(destination, destinationOffset)
}

/** Copies all characters of this string into [destination], starting at [destinationOffset]. */
internal fun String.copyCharsTo(destination: CharArray, destinationOffset: Int) {
    // Copies the whole string from index 0; destination needs room for length chars from
    // destinationOffset.
    copyCharRangeTo(destination, destinationOffset, 0, length)
}
