/*
 * Checks the slow-motion tool: the export plan MotionVideoInterpolator derives from a video's
 * facts, block motion estimation and halfway interpolation on synthetic frames, a failing export
 * that must clean up, and the tool's screen. The plan and image checks call the interpolator
 * directly with hand-built InspectedVideo values and bitmaps. The screen check composes
 * VideoToolScreen in a bare activity with the application's container provided.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.Screen
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 12, slow motion: what MotionVideoInterpolator decides, and the tool's screen. */
@RunWith(RobolectricTestRunner::class)
class SlowMotionTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds an InspectedVideo at 30 fps with an H.264 video track. aac sets both audio flags
     * together, so a clip here has either AAC audio or no audio at all.
     */
    private fun video(width: Int, height: Int, rotation: Int, durationUs: Long, aac: Boolean) =
        InspectedVideo(durationUs, width, height, rotation, 30f, "video/avc", hasAudio = aac, hasAacAudio = aac)

    /**
     * The cache file is only handed to the planner; nothing in these tests writes to it.
     */
    private fun plan(info: InspectedVideo, fps: Int, factor: Int) =
        MotionVideoInterpolator.planExportFor(info, ExportSettings(fps, factor), File(context.cacheDir, "plan.mp4"))

    /** A black frame with a white 32-px square whose left edge is at [left]. */
    private fun square(left: Int): Bitmap =
        Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLACK)
            // Fills rows 48..79 and columns left..left+31 with white, so square(32) covers x
            // 32..63 and square(40) covers x 40..71.
            for (y in 48 until 80) for (x in left until left + 32) setPixel(x, y, Color.WHITE)
        }

    /** Job: the slow-motion tool opens from the video tools' route and offers its settings. */
    @Test
    fun slowMotionOpensFromTheVideoToolsRoute() {
        // Maps this process's uid to the app's package in the shadow package manager before the
        // screen composes.
        shadowOf(context.packageManager).setPackagesForUid(Process.myUid(), context.packageName)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val container = (context as FyloApplication).appContainer
        activity.setContent {
            CompositionLocalProvider(LocalAppContainer provides container) {
                // As the nav host's "video_tools/{tool}" route does with the hub's SLOW_MOTION entry.
                MaterialTheme { VideoToolScreen(VideoTool.valueOf("SLOW_MOTION"), onBack = {}) }
            }
        }
        val texts = Screen.settle(activity) { it.contains("Generate slow motion") }
        // "4×" and "30 fps" are the factor and rate the screen must show before any video is
        // picked.
        assertTrue(texts.toString(), texts.containsAll(listOf("Slow motion", "Pick video", "4\u00d7", "30 fps", "Generate slow motion")))
    }

    @Test
    fun planFitsTheEncoderInEvenSizesAndCountsDurationTimesFactorTimesFps() {
        // A 2.5 s 4K clip at 30 fps with factor 4. The size is halved to 1920×1080, and the frame
        // count is 2.5 × 4 × 30 = 300.
        val uhd = plan(video(3840, 2160, 0, 2_500_000L, aac = true), fps = 30, factor = 4)
        assertEquals(1920, uhd.width)
        assertEquals(1080, uhd.height)
        assertEquals(300, uhd.frameCount)
        assertTrue(uhd.preserveAacAudio)
        // Only a range is checked for the bitrate, not an exact value.
        assertTrue(uhd.bitrate in 1_000_000..40_000_000)

        // A portrait phone clip stored sideways comes out upright.
        val portrait = plan(video(1920, 1080, 90, 1_000_000L, aac = false), fps = 24, factor = 2)
        // Rotation 90 swaps the stored 1920×1080 to 1080×1920, and 1.0 s × 2 × 24 gives 48 frames.
        assertEquals(1080, portrait.width)
        assertEquals(1920, portrait.height)
        assertEquals(48, portrait.frameCount)
        assertFalse(portrait.preserveAacAudio)

        // Odd sizes round to even ones, small sources are never scaled up, and a part frame counts.
        val odd = plan(video(641, 359, 0, 1_010_000L, aac = false), fps = 30, factor = 8)
        // 641×359 is only rounded down to the even 640×358. The frame count is 1.01 × 8 × 30 =
        // 242.4, rounded up to 243.
        assertEquals(640, odd.width)
        assertEquals(358, odd.height)
        assertEquals(243, odd.frameCount)

        // A zero frame rate must be rejected with IllegalArgumentException, which runCatching
        // captures here.
        val failure = runCatching { plan(video(640, 360, 0, 1_000_000L, aac = false), fps = 0, factor = 4) }
        assertTrue(failure.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun motionEstimationFindsASquareMovedByEightPixels() {
        val motion = MotionVideoInterpolator.estimateMotion(square(32), square(40))
        // The block at the square's left edge (x 32..47, y 48..63) moved 8 px right.
        val edge = motion.indexOf(32, 48)
        assertEquals(8, motion.dx[edge])
        assertEquals(0, motion.dy[edge])
        // The still background keeps no motion.
        val background = motion.indexOf(0, 0)
        assertEquals(0, motion.dx[background])
        assertEquals(0, motion.dy[background])
    }

    @Test
    fun interpolationHalfwayPutsTheSquareHalfwayAndSharp() {
        val previous = square(32)
        val next = square(40)
        val motion = MotionVideoInterpolator.estimateMotion(previous, next)
        // Holds both source frames for interpolate and is closed once the frame has been checked.
        val buffer = FrameBuffer(128, 128)
        buffer.prepare(previous, next)
        // 0.5 asks for the frame halfway between previous and next.
        val frame = MotionVideoInterpolator.interpolate(motion, 0.5f, buffer)
        // Halfway the square spans x 36..67. A plain cross-fade would leave x 32..39 and 64..71 grey.
        for (x in listOf(36, 38, 50, 64, 67)) assertEquals("x=$x", Color.WHITE, frame.getPixel(x, 60))
        // x 33 and 35 lie left of the moved square and x 68 and 70 lie right of it, so they must
        // stay black.
        for (x in listOf(33, 35, 68, 70)) assertEquals("x=$x", Color.BLACK, frame.getPixel(x, 60))
        buffer.close()
    }

    @Test
    fun exportOfAFileThatIsNotAVideoFailsAndLeavesNoOutput() {
        // A text file with a video extension, so the export has to judge the content and not the
        // name.
        val source = File(context.cacheDir, "notes.mp4").apply { writeText("these are notes, not a video") }
        // An older result already sits at the output path, and the failed export must not leave it
        // there.
        val output = File(context.cacheDir, "out/slow.mp4").apply { parentFile?.mkdirs(); writeText("an old result") }
        val reports = mutableListOf<FrameProgress>()
        val result = runBlocking(Dispatchers.IO) {
            // Runs on the IO dispatcher; the lambda collects every progress report.
            MotionVideoInterpolator.export(context, Uri.fromFile(source), output.absolutePath, ExportSettings(30, 4)) { reports += it }
        }
        assertTrue(result.isFailure)
        assertFalse(output.exists())
        // The first report is 0 percent even though the export goes on to fail.
        assertEquals(0, reports.first().percent)
    }
}
