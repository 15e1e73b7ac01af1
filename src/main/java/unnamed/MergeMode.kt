/*
 * Lists the PDF tools as enum constants that each carry the title, one-line description and icon
 * shown for that tool in the hub.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileCopy
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MergeType
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.ui.graphics.vector.ImageVector

/** The tools of the PDF tools hub, in the order the hub lists them. */
enum class MergeMode(val title: String, val description: String, val icon: ImageVector) {
    /**
     * Declaration order sets entries and ordinal, so moving a constant changes where it is listed
     * and its ordinal value.
     */
    MERGE("Merge", "Join several PDFs into one", Icons.Default.MergeType),
    /**
     * N is the page count of each part the user chooses.
     */
    SPLIT("Split", "Cut a PDF into parts of N pages", Icons.Default.ContentCut),
    ROTATE("Rotate", "Turn every page", Icons.Default.RotateRight),
    /**
     * REMOVE and EXTRACT both take a page list: one drops the listed pages, the other keeps only
     * those pages.
     */
    REMOVE("Remove pages", "Delete the pages you list", Icons.Default.Delete),
    EXTRACT("Extract pages", "Save the pages you list as a new PDF", Icons.Default.FileCopy),
    REARRANGE("Reorder pages", "Put the pages in a new order", Icons.Default.SwapVert),
    WATERMARK("Watermark", "Stamp text across every page", Icons.Default.WaterDrop),
    /**
     * LOCK and UNLOCK are paired constants: one adds a password, the other removes it.
     */
    LOCK("Lock", "Protect a PDF with a password", Icons.Default.Lock),
    UNLOCK("Unlock", "Remove a PDF's password", Icons.Default.LockOpen),
    TO_IMAGES("PDF to images", "Save each page as a picture", Icons.Default.Image),
    /**
     * FROM_IMAGES takes pictures as input rather than a PDF, unlike the tools above it.
     */
    FROM_IMAGES("Images to PDF", "Make a PDF from pictures", Icons.Default.AddPhotoAlternate),
    OCR("OCR", "Read the text of scanned pages", Icons.Default.TextFields),
}
