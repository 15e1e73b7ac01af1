package unnamed

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/** Renders a .docx file to an HTML page for the DOCX viewer. */
object DocxTextExtractor {
    /**
     * Converts [file] through [DocxDocumentRenderer]: [reflow] fits the text to the screen instead
     * of laying out pages; [editing] marks plain-text paragraphs editable.
     * @throws IOException when the file is no readable WordprocessingML package.
     */
    fun extractText(file: File, options: Labels, reflow: Boolean, editing: Boolean): RenderedDocument =
        ZipFile(file).use { zip ->
            DocxDocumentRenderer(zip, options, reflow, editing).convert()
                ?: throw IOException("No WordprocessingML document in ${file.name}")
        }
}
