package unnamed

import android.content.Context
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The media tool screens as the Tools tab's routes open them (image_tools, image_converter, audio_to_text). */
@RunWith(RobolectricTestRunner::class)
class MediaToolsScreensTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun show(content: @Composable () -> Unit): ComponentActivity {
        shadowOf(context.packageManager).setPackagesForUid(Process.myUid(), context.packageName)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val container = (context as FyloApplication).appContainer
        activity.setContent {
            CompositionLocalProvider(LocalAppContainer provides container) { MaterialTheme { content() } }
        }
        return activity
    }

    /** Job: the image tools hub lists its tools, and a tool opens with its options. */
    @Test
    fun imageToolsHubListsItsToolsAndOpensOne() {
        var opened: ImageTool? = null
        val hub = Screen.settle(show { ImageToolsHubScreen(onToolSelected = { opened = it }, onBack = {}) }) { it.contains("Compress") }
        // The grid composes the cards that fit the screen: the first ones.
        assertTrue(hub.toString(), hub.containsAll(listOf("Image tools", "Resize", "Change the width and height", "Crop", "Compress")))
        val resize = Screen.settle(show { ImageToolScreen(ImageTool.RESIZE, onBack = {}) }) { it.contains("Width (px)") }
        assertTrue(resize.toString(), resize.containsAll(listOf("Resize", "Pick image", "Width (px)", "Height (px)", "Save")))
        assertTrue(opened == null)
    }

    /** Job: the image converter offers the formats the tools write. */
    @Test
    fun imageConverterOffersEveryFormat() {
        val texts = Screen.settle(show { ImageConverterScreen(onBack = {}) }) { it.contains("Convert") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Image converter", "Pick image", "PNG", "JPG", "WEBP", "BMP", "Convert")))
    }

    /** Job: audio to text; without Pro the gate card stands before the picker. */
    @Test
    fun audioToTextShowsItsGateUntilPro() {
        val texts = Screen.settle(show { audioToTextScreen(onBack = {}, onNav = {}) }) { it.contains("Choose an audio file") }
        assertTrue(texts.toString(), texts.containsAll(listOf("Audio to text", "Transcribe offline", "Audio to text is part of Pro", "Details", "Choose an audio file")))
    }
}
