package unnamed

/** The Kokoro voices: every voice style file pinned in the Kokoro pack ([FeatureCatalog.kokoroTts]). */
object VoiceCatalog {

    val voices: List<VoiceDescriptor> by lazy {
        FeatureCatalog.kokoroTts.artifacts
            .map { it.fileName }
            .filter { it.endsWith(".bin") }
            .map { fileName ->
                val id = fileName.removeSuffix(".bin")
                VoiceDescriptor(id, fileName, displayName(id))
            }
    }

    /** "af_heart" reads "Heart (American female)": the prefix gives accent and voice. */
    private fun displayName(id: String): String {
        val name = id.substringAfter('_').replaceFirstChar { it.uppercase() }
        val accent = when (id.firstOrNull()) { 'a' -> "American"; 'b' -> "British"; else -> null }
        val voice = when (id.getOrNull(1)) { 'f' -> "female"; 'm' -> "male"; else -> null }
        val detail = listOfNotNull(accent, voice).joinToString(" ")
        return if (detail.isEmpty()) name else "$name ($detail)"
    }
}
