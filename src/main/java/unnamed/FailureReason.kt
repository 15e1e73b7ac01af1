package unnamed

/** Why a PDF could not be opened, as shown to the user. */
enum class FailureReason(val message: String) {
    MISSING("This PDF no longer exists."),
    ACCESS_DENIED("Fylo has no permission to read this PDF."),
    UNREADABLE("This PDF could not be read."),
    DAMAGED("This PDF is damaged and could not be repaired."),
    EMPTY("This PDF has no pages."),
}
