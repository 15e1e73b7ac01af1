package unnamed

/** What a [Transfer] does. */
enum class TransferKind {
    COPY,
    MOVE,
    COMPRESS,
    EXTRACT,
}
