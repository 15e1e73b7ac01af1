package unnamed

/** Where opening a [PdfViewerDocument] stands. */
sealed class PdfState {
    /** Working: [phase] says on what, [progress] (0 to 1) how far a copy got, when known. */
    data class Opening(val phase: LoadPhase, val progress: Float? = null) : PdfState()
    object Ready : PdfState()
    data class Failed(val reason: FailureReason) : PdfState()
    /** A password is needed; [wrongPassword] when the one given was rejected. */
    data class PasswordRequired(val wrongPassword: Boolean) : PdfState()
}
