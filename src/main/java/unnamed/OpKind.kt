package unnamed

/** The kind of one planned or logged file operation of a rule run. */
enum class OpKind {
    MOVE,
    COPY,
    RENAME,
    COMPRESS,
    EXTRACT,
    DELETE,
    TAG,
}
