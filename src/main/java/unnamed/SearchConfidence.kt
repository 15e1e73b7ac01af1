package unnamed

enum class SearchConfidence { HIGH, MEDIUM, LOW }
