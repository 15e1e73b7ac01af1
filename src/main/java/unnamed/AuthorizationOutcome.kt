package unnamed

/** How a Drive authorization screen ended. */
sealed interface AuthorizationOutcome {
    data object Granted : AuthorizationOutcome
    data object Cancelled : AuthorizationOutcome
    data class Failed(val message: String) : AuthorizationOutcome
}
