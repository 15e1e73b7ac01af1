package unnamed

import java.io.InputStream

/** The file a sender offers: its name, its size (0 when unknown) and how to read it. */
class OutgoingFile(
    val name: String,
    val size: Long,
    val open: () -> InputStream,
)
