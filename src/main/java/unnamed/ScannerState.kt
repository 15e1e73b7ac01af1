package unnamed

/** What the local scanner screen shows of the stored scanner state. */
data class ScannerState(
    val settings: ScanDecision = ScanDecision(),
    val catalog: CatalogInfo = CatalogInfo(),
    val scannedVersionCount: Int = 0,
)
