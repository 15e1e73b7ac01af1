package unnamed

import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the file lists' icons and subtitles rest on (FileIconMapper, describeEntry, tileSize). */
class SharedHelpersTest {
    private fun entry(name: String, isDirectory: Boolean, childCount: Int? = null, sizeBytes: Long = -1L) =
        FileEntry(
            id = "/sdcard/$name", name = name, path = "/sdcard/$name", parentPath = "/sdcard",
            isDirectory = isDirectory, sizeBytes = sizeBytes, lastModified = 0L, mimeType = null,
            category = if (isDirectory) FileCategory.FOLDER else FileCategory.OTHER, isHidden = false,
            childCount = childCount,
        )

    /** A listed file gets its extension's icon whatever the case of the name; unknown ones get none. */
    @Test
    fun fileIconsFollowTheExtension() {
        assertEquals("file:///android_asset/fileicons/pdf-icon.svg", FileIconMapper.getFileIconUrl("Report.PDF", IconPack.ORIGINAL))
        assertEquals("file:///android_asset/fileicons/zip.png", FileIconMapper.getFileIconUrl("a.b.zip", IconPack.ORIGINAL))
        assertNull(FileIconMapper.getFileIconUrl("noextension", IconPack.ORIGINAL))
        assertNull(FileIconMapper.getFileIconUrl("photo.heic", IconPack.ORIGINAL))
    }

    /** A folder style's own icon wins; the default style without a pack draws the plain folder glyph. */
    @Test
    fun folderIconsFollowTheStyle() {
        assertEquals("file:///android_asset/fileicons/Blue.png", FileIconMapper.getFolderIconUrl(FolderIconStyle.BLUE, IconPack.ORIGINAL, "Music"))
        assertNull(FileIconMapper.getFolderIconUrl(FolderIconStyle.DEFAULT, IconPack.ORIGINAL, "Music"))
        assertEquals("audio", FileIconMapper.folderKind("MUSIC"))
        assertNull(FileIconMapper.folderKind("Work"))
    }

    /** A folder row says how many items it holds, and "Folder" while the count is unknown. */
    @Test
    fun folderSubtitlesCountItems() {
        assertEquals("Folder", describeEntry(entry("Docs", true)))
        assertEquals("1 item", describeEntry(entry("Docs", true, childCount = 1)))
        assertEquals("0 items", describeEntry(entry("Docs", true, childCount = 0)))
        assertEquals("3 items", describeEntry(entry("Docs", true, childCount = 3, sizeBytes = -1L)))
    }

    /** Grid icons scale with the cell but stay between 36dp and 96dp. */
    @Test
    fun gridIconSizeIsClamped() {
        assertEquals(81.6f, tileSize(120.dp).value, 0.01f)
        assertEquals(36f, tileSize(20.dp).value, 0.01f)
        assertEquals(96f, tileSize(400.dp).value, 0.01f)
    }
}
