package unnamed

/** The step a PDF being opened is at. */
enum class LoadPhase(val label: String) {
    OPENING("Opening PDF\u2026"),
    COPYING("Copying PDF\u2026"),
    UNLOCKING("Unlocking PDF\u2026"),
    REPAIRING("Repairing PDF\u2026"),
}
