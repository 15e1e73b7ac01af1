package unnamed

import java.io.ByteArrayInputStream
import java.util.zip.ZipFile

/** Finds the main document part of a WordprocessingML package. */
object DocumentPathFinder {
    private const val DEFAULT_PATH = "word/document.xml"

    /**
     * The part named in `[Content_Types].xml` with a main-document content type (document, macro
     * document or template), else `word/document.xml`.
     */
    fun findMainDocumentPath(zip: ZipFile): String {
        val types = ColorParser.readZipEntry(zip, "[Content_Types].xml")
            ?.let { runCatching { XmlParser.parse(ByteArrayInputStream(it)) }.getOrNull() }
            ?: return DEFAULT_PATH
        for (override in types.descendants("Override")) {
            val contentType = override.getAttribute("ContentType") ?: continue
            val part = override.getAttribute("PartName") ?: continue
            if ((contentType.contains("wordprocessingml") || contentType.contains("ms-word")) &&
                contentType.endsWith(".main+xml") &&
                zip.getEntry(part.trimStart('/')) != null
            ) return part.trimStart('/')
        }
        return DEFAULT_PATH
    }
}
