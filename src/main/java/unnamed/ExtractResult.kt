package unnamed

/** How an extraction shown in the extract sheet ended. */
sealed class ExtractResult {
    data class Success(val outputPath: String) : ExtractResult()

    data class Failure(val message: String) : ExtractResult()
}
