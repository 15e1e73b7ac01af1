/*
 * Tests the image editor's engine and screen under Robolectric with native graphics. The photo
 * helper writes a two-colour JPEG carrying an EXIF make and orientation. Tests load it with
 * loadDownsampledBitmap and build an ImageEditorState of turns, crop, filter, adjustments and
 * marks. They render it with renderEdits or applyEditedBitmap, then save through saveToFile with
 * the app container taken from the application. Crop rectangles and mark positions are fractions
 * of the image from 0 to 1, and the handle and turning tests check those fractions directly.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.Screen
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The image editor (route image_editor/{path}) and its engine. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaViewersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** A [w]x[h] JPEG, left half red and right half blue, with a camera make in its EXIF. */
    private fun photo(name: String, w: Int, h: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): File {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (x in 0 until w) for (y in 0 until h) bitmap.setPixel(x, y, if (x < w / 2) Color.RED else Color.BLUE)
        val dir = File(context.cacheDir, "editor").apply { mkdirs() }
        // Deleted first so pixels and EXIF from an earlier run under the same name cannot remain.
        val file = File(dir, name).apply { delete() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // The EXIF tags go into the already encoded JPEG, and the orientation is stored as a
        // numeric string.
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_MAKE, "TestCam")
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
        return file
    }

    /**
     * Thresholds rather than exact colours, because JPEG compression shifts pure red and blue.
     */
    private fun isRed(color: Int) = Color.red(color) > 200 && Color.blue(color) < 60
    private fun isBlue(color: Int) = Color.blue(color) > 200 && Color.red(color) < 60

    /** Job: edit a photo (turn, crop, filter) and save a copy next to it that keeps its EXIF. */
    @Test
    fun editedPhotoIsSavedAsACopyWithItsExif() {
        val file = photo("beach.jpg", 40, 20)
        val loaded = loadDownsampledBitmap(file.absolutePath, null)
        // The base size is the full image size, 40 by 20 here.
        assertEquals(40 to 20, loaded.baseWidth to loaded.baseHeight)
        // A quarter turn right puts the red (left) half on top; the crop keeps the top half.
        val state = turned(ImageEditorState(), clockwise = true).copy(crop = Rect(0f, 0f, 1f, 0.5f), filter = FilterPreset.NONE)
        // Turned, the image is 20 by 40, and keeping the top half leaves 20 by 20.
        val edited = renderEdits(loaded.bitmap, state)
        assertEquals(20 to 20, edited.width to edited.height)
        assertTrue(isRed(edited.getPixel(10, 10)))

        // The application object holds the app container that saveToFile needs.
        val container = (context as FyloApplication).appContainer
        // The first false asks for a copy rather than replacing the original, and the final state
        // is the keep-EXIF switch that the next test turns off.
        val result = runBlocking(Dispatchers.IO) { saveToFile(false, false, container, file.absolutePath, edited, mutableStateOf(true)) }!!
        // The copy is named after the source, with "_edited" before the extension.
        assertEquals("beach_edited.jpg", result.file.name)
        assertTrue(!result.replacedOriginal && file.exists())
        val saved = BitmapFactory.decodeFile(result.file.path)
        assertEquals(20 to 20, saved.width to saved.height)
        val exif = ExifInterface(result.file.absolutePath)
        assertEquals("TestCam", exif.getAttribute(ExifInterface.TAG_MAKE))
        // A normal orientation tells viewers not to turn the stored pixels again.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        // A second copy does not overwrite the first.
        val second = runBlocking(Dispatchers.IO) { saveToFile(false, false, container, file.absolutePath, edited, mutableStateOf(true)) }!!
        // The next free name adds " 2" after "_edited".
        assertEquals("beach_edited 2.jpg", second.file.name)
    }

    @Test
    fun savedCopyDropsTheSourceExifWhenKeepExifIsOff() {
        val file = photo("plain.jpg", 20, 10)
        val loaded = loadDownsampledBitmap(file.absolutePath, null)
        val container = (context as FyloApplication).appContainer
        // With keep-EXIF off, the copy carries no camera make from the source.
        val result = runBlocking(Dispatchers.IO) { saveToFile(false, false, container, file.absolutePath, loaded.bitmap, mutableStateOf(false)) }!!
        assertNull(ExifInterface(result.file.absolutePath).getAttribute(ExifInterface.TAG_MAKE))
    }

    @Test
    fun replacingTheOriginalWritesOverIt() {
        val file = photo("over.jpg", 30, 10)
        val loaded = loadDownsampledBitmap(file.absolutePath, null)
        val flipped = renderEdits(loaded.bitmap, ImageEditorState(flipped = true))
        val container = (context as FyloApplication).appContainer
        // With the first argument true, the result file is the source itself and is reported as
        // replaced.
        val result = runBlocking(Dispatchers.IO) { saveToFile(true, false, container, file.absolutePath, flipped, mutableStateOf(true)) }!!
        assertEquals(file, result.file)
        assertTrue(result.replacedOriginal)
        // Mirrored: blue is now on the left.
        assertTrue(isBlue(BitmapFactory.decodeFile(file.path).getPixel(2, 5)))
    }

    @Test
    fun exifOrientationIsAppliedOnLoad() {
        val file = photo("portrait.jpg", 40, 20, ExifInterface.ORIENTATION_ROTATE_90)
        val loaded = loadDownsampledBitmap(file.absolutePath, null)
        // ORIENTATION_ROTATE_90 on a 40 by 20 photo loads as 20 by 40, and the base size reports
        // the turned dimensions too.
        assertEquals(20 to 40, loaded.bitmap.width to loaded.bitmap.height)
        assertEquals(20 to 40, loaded.baseWidth to loaded.baseHeight)
        // Turned right, the left (red) half is on top.
        assertTrue(isRed(loaded.bitmap.getPixel(10, 5)))
        assertTrue(isBlue(loaded.bitmap.getPixel(10, 35)))
    }

    @Test
    fun colourPassesChangeOnlyWhatTheyShould() {
        // No matrix is built when nothing would change: the NONE preset, or MONO with a second
        // argument of 0.
        assertNull(buildColorMatrix(FilterPreset.NONE, 1f, Adjustments()))
        assertNull(buildColorMatrix(FilterPreset.MONO, 0f, Adjustments()))
        val red = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val mono = renderEdits(red, ImageEditorState(filter = FilterPreset.MONO)).getPixel(4, 4)
        // Mono turns pure red into a grey with equal channels.
        assertEquals(Color.red(mono), Color.green(mono))
        assertEquals(Color.green(mono), Color.blue(mono))
        // The vignette darkens the corners and leaves the centre.
        val white = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val vignette = renderEdits(white, ImageEditorState(adjustments = Adjustments(vignette = 1f)))
        assertEquals(Color.WHITE, vignette.getPixel(20, 20))
        // At full vignette the corner's red channel falls below 120, while the centre stays
        // exactly white.
        assertTrue(Color.red(vignette.getPixel(0, 0)) < 120)
    }

    @Test
    fun pixelatedRegionAveragesItsBlocksAndMarksSkipTheCropFrame() {
        val stripes = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)
        // Columns alternate black and white, so horizontal neighbours always differ before
        // editing.
        for (x in 0 until 120) for (y in 0 until 120) stripes.setPixel(x, y, if (x % 2 == 0) Color.BLACK else Color.WHITE)
        // The region covers the top-left quarter, pixels 0 to 59 on each 120-pixel side.
        val region = MosaicRegion(smooth = false, bounds = Rect(0f, 0f, 0.5f, 0.5f))
        val out = renderEdits(stripes, ImageEditorState(marks = listOf(region)))
        // Inside the region the stripes are gone; outside they stay.
        assertEquals(out.getPixel(10, 10), out.getPixel(11, 10))
        assertTrue(out.getPixel(100, 100) != out.getPixel(101, 100))
        // The live preview while cropping shows the whole frame without marks.
        val pen = StrokeMark(listOf(Offset(0.5f, 0.5f)), Color.GREEN, 0.1f, false)
        // With hideEdits, the size stays 120 by 120 and pixel (60, 60) keeps its stripe colour.
        val preview = applyEditedBitmap(stripes, ImageEditorState(crop = Rect(0f, 0f, 0.5f, 0.5f), marks = listOf(pen)), hideEdits = true)
        assertEquals(120 to 120, preview.width to preview.height)
        assertTrue(preview.getPixel(60, 60) == Color.BLACK || preview.getPixel(60, 60) == Color.WHITE)
        // Without hideEdits, the same pen paints pixel (60, 60) green.
        val final = applyEditedBitmap(stripes, ImageEditorState(marks = listOf(pen)), hideEdits = false)
        assertEquals(Color.GREEN, final.getPixel(60, 60))
    }

    @Test
    fun cropHandlesStayInsideTheImageAndKeepALockedRatio() {
        val rect = Rect(0.2f, 0.2f, 0.6f, 0.6f)
        // The 0.4 by 0.4 box keeps its size and stops at the right and top edges, ending at left
        // 0.6 and top 0.
        val moved = moveStart(rect, 0.9f, -0.5f)
        // Rounded to three decimals to absorb float error.
        assertEquals(listOf(0.6f, 0f, 1f, 0.4f), listOf(moved.left, moved.top, moved.right, moved.bottom).map { Math.round(it * 1000) / 1000f })
        // Handle 4 moves the right and bottom edges: right 0.6 + 0.8 is clamped to 1, and bottom
        // 0.6 + 0.1 gives 0.7.
        val dragged = moveHandle(rect, 4, 0.8f, 0.1f)
        assertEquals(1f, dragged.right)
        assertEquals(0.7f, dragged.bottom, 1e-5f)
        // An edge handle can't pass the opposite edge.
        assertEquals(0.55f, moveHandle(rect, 6, 0.9f, 0f).left, 1e-5f)
        // With the ratio locked at 2, the same kind of drag gives a box twice as wide as tall,
        // inside the image and anchored at left 0.2.
        val locked = moveHandleWithRatio(rect, 4, 0.9f, 0f, 2f)
        assertEquals(2f, locked.width / locked.height, 1e-4f)
        assertTrue(locked.right <= 1f && locked.bottom <= 1f)
        assertEquals(0.2f, locked.left, 1e-5f)
    }

    @Test
    fun turningTheImageTurnsItsCropAndMarks() {
        val mark = ShapeMark(MarkupKind.ARROW, Offset(0.1f, 0.2f), Offset(0.3f, 0.4f), Color.RED, 0.01f)
        val state = ImageEditorState(crop = Rect(0f, 0f, 0.5f, 0.25f), marks = listOf(mark))
        // A clockwise quarter turn maps (x, y) to (1 - y, x). The crop (0, 0, 0.5, 0.25) becomes
        // (0.75, 0, 1, 0.5), and the mark start (0.1, 0.2) becomes (0.8, 0.1).
        val right = turned(state, clockwise = true)
        assertEquals(1, right.quarterTurns)
        assertEquals(Rect(0.75f, 0f, 1f, 0.5f), right.crop)
        val turnedStart = (right.marks.single() as ShapeMark).start
        assertEquals(0.8f, turnedStart.x, 1e-5f)
        assertEquals(0.1f, turnedStart.y, 1e-5f)
        // Turning counter-clockwise restores the turn count, the crop and the mark within float
        // tolerance.
        val back = turned(right, clockwise = false)
        assertEquals(0, back.quarterTurns)
        assertEquals(state.crop, back.crop)
        val start = (back.marks.single() as ShapeMark).start
        assertEquals(0.1f, start.x, 1e-5f)
        assertEquals(0.2f, start.y, 1e-5f)
    }

    @Test
    fun editorScreenOpensThePhotoWithItsTools() {
        val file = photo("screen.jpg", 40, 20)
        // Makes Robolectric's package manager report this app's package for its own uid.
        shadowOf(context.packageManager).setPackagesForUid(Process.myUid(), context.packageName)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val container = (context as FyloApplication).appContainer
        // The screen reads the app container through LocalAppContainer, so the container is
        // provided around it.
        activity.setContent {
            CompositionLocalProvider(LocalAppContainer provides container) { MaterialTheme { ImageEditorScreen(file.absolutePath, onBack = {}) } }
        }
        // Waits until the "Free" label is composed before reading the screen's texts.
        val texts = Screen.settle(activity) { it.contains("Free") }
        assertTrue(texts.toString(), texts.containsAll(listOf("screen.jpg", "Save", "Crop", "Rotate", "Filters", "Adjust", "Markup", "Free", "1:1")))
    }
}
