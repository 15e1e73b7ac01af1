package unnamed

/** Why audio to text can't run yet, as its gate card shows it. */
enum class WhisperGateState { PRO, DEVICE, WORKING, DOWNLOAD, INACTIVE }
