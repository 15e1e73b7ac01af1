package unnamed

/** One decoded code: its raw value, format name, kind and the text shown for it. */
data class ScannedCode(
    val rawValue: String,
    val format: String,
    val kind: BarcodeKind,
    val displayValue: String,
)
