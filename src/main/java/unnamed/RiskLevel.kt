package unnamed

/** Severity of one local scanner finding; rank orders them, INFO lowest. */
enum class RiskLevel(val rank: Int) {
    INFO(0),
    LOW(1),
    MEDIUM(2),
    HIGH(3),
}
