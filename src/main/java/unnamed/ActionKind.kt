/*
 * The operations a rule's Action can carry out on matched files.
 */
package unnamed

enum class ActionKind {
    MOVE,
    COPY,
    COMPRESS,
    EXTRACT,
    RENAME,
    DELETE,
    ADD_TAG,
}
