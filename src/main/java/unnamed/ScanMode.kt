package unnamed

/** How the duplicate finder looks: byte-identical files, or images that look alike. */
enum class ScanMode { EXACT, SIMILAR }
