package unnamed

/** How much the UI animates: springy (EXPRESSIVE), plain (STANDARD) or not at all (REDUCED). */
enum class MotionMode {
    EXPRESSIVE,
    STANDARD,
    REDUCED,
}
