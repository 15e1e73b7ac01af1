package unnamed

import android.util.Xml
import java.io.InputStream
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser

/**
 * The plain text of a .docx (paragraphs of word/document.xml) or a .pptx (one text per slide, in
 * slide-number order), for the light Office viewer. Anything else, or a file that can't be read,
 * is [OfficePreview.Unsupported].
 */
object OfficeTextExtractor {
    fun extract(path: String): OfficePreview = runCatching {
        ZipFile(path).use { zip ->
            val document = zip.getEntry("word/document.xml")
            if (document != null) {
                val paragraphs = zip.getInputStream(document).use { paragraphs(it, "p") }
                return@use if (paragraphs.isEmpty()) OfficePreview.Unsupported else OfficePreview.Document(paragraphs)
            }
            val slidePattern = Regex("""ppt/slides/slide(\d+)\.xml""")
            val slides = zip.entries().asSequence()
                .mapNotNull { entry -> slidePattern.matchEntire(entry.name)?.let { it.groupValues[1].toInt() to entry } }
                .sortedBy { it.first }
                .map { (_, entry) -> zip.getInputStream(entry).use { paragraphs(it, "p") }.joinToString("\n") }
                .toList()
            if (slides.isEmpty()) OfficePreview.Unsupported else OfficePreview.Slides(slides)
        }
    }.getOrDefault(OfficePreview.Unsupported)

    /** Text of each non-empty [paragraphTag] element, joining its `t` runs; tabs and breaks kept. */
    private fun paragraphs(input: InputStream, paragraphTag: String): List<String> {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(input, null)
        val out = ArrayList<String>()
        val current = StringBuilder()
        var inText = false
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "t" -> inText = true
                    "tab" -> current.append('\t')
                    "br", "cr" -> current.append('\n')
                }
                XmlPullParser.TEXT -> if (inText) current.append(parser.text)
                XmlPullParser.END_TAG -> when (parser.name) {
                    "t" -> inText = false
                    paragraphTag -> {
                        if (current.isNotBlank()) out.add(current.toString().trimEnd())
                        current.clear()
                    }
                }
            }
            event = parser.next()
        }
        return out
    }
}
