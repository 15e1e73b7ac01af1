package unnamed

/** Ids, attention mask and token type ids of one encoded sentence, all the same length. */
class WordPieceTokenizerOutput(
    val tokenIds: LongArray,
    val attentionMask: LongArray,
    val tokenTypeIds: LongArray,
)
