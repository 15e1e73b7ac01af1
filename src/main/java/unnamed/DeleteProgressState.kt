package unnamed

/** A delete in progress: [messageArgument] names what goes; [isAlternateTitle] when it goes to the recycle bin. */
data class DeleteProgressState(val messageArgument: String, val isAlternateTitle: Boolean)
