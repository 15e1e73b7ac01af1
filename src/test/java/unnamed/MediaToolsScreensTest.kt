package unnamed

import android.content.Context
import com.elmedor.fylofilemanager.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The media tool screens as the Tools tab's routes open them (image_tools, image_converter, audio_to_text). */
@RunWith(RobolectricTestRunner::class)
class MediaToolsScreensTest {
    private val context: Context = RuntimeEnvironment.getApplication()


    /** Job: the image tools hub lists its tools, and a tool opens with its options. */
    @Test
    fun imageToolsHubListsItsToolsAndOpensOne() {
        var opened: ImageTool? = null
        val hub = Screen.settle(Screen.show { ImageToolsHubScreen(onToolSelected = { opened = it }, onBack = {}) }) { it.contains("Compress") }
        // The grid composes the cards that fit the screen: the first ones.
        assertTrue(hub.toString(), hub.containsAll(listOf("Image tools", "Resize", "Change the width and height", "Crop", "Compress")))
        val resize = Screen.settle(Screen.show { ImageToolScreen(ImageTool.RESIZE, onBack = {}) }) { it.contains("Width (px)") }
        assertTrue(resize.toString(), resize.containsAll(listOf("Resize", "Pick image", "Width (px)", "Height (px)", "Save")))
        assertTrue(opened == null)
    }

    /** Job: the image converter offers the formats the tools write. */
    @Test
    fun imageConverterOffersEveryFormat() {
        val texts = Screen.settle(Screen.show { ImageConverterScreen(onBack = {}) }) { it.contains("Convert") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Image converter", "Pick image", "PNG", "JPG", "WEBP", "BMP", "Convert")))
    }

    /** Job: audio to text; without Pro the gate card stands before the picker. */
    @Test
    fun audioToTextShowsItsGateUntilPro() {
        val texts = Screen.settle(Screen.show { audioToTextScreen(onBack = {}, onNav = {}) }) { it.contains("Choose an audio file") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Audio to text", "Transcribe offline", "Audio to text is part of Pro", "Details", "Choose an audio file")))
    }
}
