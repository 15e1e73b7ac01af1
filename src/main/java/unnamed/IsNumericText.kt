package unnamed

/** True when [text], trimmed, reads as a number, as "12", "-3.5" or "1e3" do. */
fun isNumericText(text: String): Boolean = text.trim().toDoubleOrNull()?.isFinite() == true
