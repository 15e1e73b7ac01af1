package unnamed

/** One Kokoro voice: its id ("af_heart"), the style file it reads and a name to show. */
data class VoiceDescriptor(val id: String, val fileName: String, val displayName: String)
