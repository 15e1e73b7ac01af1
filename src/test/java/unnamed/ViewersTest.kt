/*
 * Robolectric tests for the app's viewers: the audio player's queue and shell state, the audio and
 * image screens, the image viewer's view model, video resume saving, and the pure helpers for
 * audio progress and bitmap sampling. Each file test first empties its own folder under the cache
 * dir, then fills it with placeholder bytes or tiny PNGs. Loading runs off the calling thread, so
 * each test waits in idleUntil for the state to fill before it asserts. Screens are shown with
 * Screen.show, and the test checks the texts that Screen.settle returns.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.media3.exoplayer.ExoPlayer
import com.elmedor.fylofilemanager.FyloApplication
import com.elmedor.fylofilemanager.Screen
import com.elmedor.fylofilemanager.feature.viewer.ImageViewerScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * This returns without an error when the 5 s deadline passes, so a condition that is never met
     * surfaces as the next assertion failing, not as a timeout.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Idling the main looper runs the work that is queued for the main thread, and the 10
            // ms sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun audioPlayerOpensFolderQueueAndDrivesTheShellState() {
        // Deleting first keeps files left in the shared cache dir by an earlier run out of the
        // folder queue.
        val dir = File(context.cacheDir, "music").apply { deleteRecursively(); mkdirs() }
        // notes.txt is the non-audio file the queue must leave out. The 16 zero bytes are not real
        // audio, and only the names are checked.
        listOf("b.mp3", "A.mp3", "c.ogg", "notes.txt").forEach { File(dir, it).writeBytes(ByteArray(16)) }
        val player = AppContainer(context).audioPlayer

        player.openPath(File(dir, "b.mp3").absolutePath)
        idleUntil { player.state.value.hasQueue() }
        val state = player.state.value
        assertEquals(listOf("A.mp3", "b.mp3", "c.ogg"), state.queue.map { it.name })
        // b.mp3 is second once the folder is sorted, so opening it must select index 1, not the
        // start of the queue.
        assertEquals(1, state.currentIndex)
        assertEquals(File(dir, "b.mp3").absolutePath, state.currentPath())

        // Two steps from a fresh holder must land on 2.0f, so changing the start or order of the
        // speed cycle breaks this assertion.
        player.cyclePlaybackSpeed()
        player.cyclePlaybackSpeed()
        assertEquals(2.0f, player.state.value.speed)
        // From a fresh holder the repeat cycle must give 2 first and then 1.
        player.cycleRepeatMode()
        assertEquals(2, player.state.value.repeatMode)
        player.cycleRepeatMode()
        assertEquals(1, player.state.value.repeatMode)

        player.keepPlayingInBackground()
        assertTrue(player.state.value.minimised)
        player.expand()
        assertFalse(player.state.value.minimised)

        player.stop()
        assertFalse(player.state.value.hasQueue())
    }

    @Test
    fun audioQueueRefusesToRemoveItsLastTrack() {
        val dir = File(context.cacheDir, "single").apply { deleteRecursively(); mkdirs() }
        val track = File(dir, "only.mp3").apply { writeBytes(ByteArray(16)) }
        // The holder is built directly on the container's storage, and releaseSession at the end
        // disposes of it.
        val player = AudioPlaybackHolder(context, AppContainer(context).storage)
        player.startPlayback(listOf(fileItemFromPath(track.absolutePath)), 0)
        // Index 0 is the only track, and removing it must be refused, which leaves the size at 1.
        player.removeQueueItem(0)
        assertEquals(1, player.state.value.queue.size)
        player.releaseSession()
    }

    @Test
    fun audioProgressIsClampedAndZeroWithoutDuration() {
        // 1500 / 1000 = 1.5 is clamped to 1f. A zero duration gives 0f instead of a division by
        // zero.
        assertEquals(1f, AudioPlaybackState(positionMs = 1500, durationMs = 1000).progress())
        assertEquals(0f, AudioPlaybackState(positionMs = 1500, durationMs = 0).progress())
        // No queue is passed, so index 3 is out of range and currentPath gives null.
        assertEquals(null, AudioPlaybackState(currentIndex = 3).currentPath())
    }

    @Test
    fun bitmapSamplingKeepsTheLongEdgeAtOrAboveTheLimit() {
        // The limit applies to the longer edge in either orientation. 4000x3000 at 1000 gives 4,
        // since 4000/4 = 1000 is still at the limit. 3000x4000 at 1500 gives 2, since 4000/2 =
        // 2000 meets it and 4 would drop to 1000.
        assertEquals(1, BitmapDecoder.sampleSize(1000, 800, 1000))
        assertEquals(4, BitmapDecoder.sampleSize(4000, 3000, 1000))
        assertEquals(2, BitmapDecoder.sampleSize(3000, 4000, 1500))
    }


    /**
     * This writes a real, decodable 8x6 PNG, unlike the zero-byte audio and video placeholders.
     */
    private fun png(file: File) = file.apply {
        outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Job: the audio player screen (route viewer_audio/{path}) opens a track with its folder queue. */
    @Test
    fun audioPlayerScreenShowsTheOpenedTrack() {
        val dir = File(context.cacheDir, "screen-music").apply { deleteRecursively(); mkdirs() }
        listOf("one.mp3", "two.mp3").forEach { File(dir, it).writeBytes(ByteArray(16)) }
        val path = File(dir, "two.mp3").absolutePath
        var back = false
        val activity = Screen.show { AudioPlayerScreen(path, onBack = { back = true }, keepPlayingOnExit = false, exitChoiceSaved = false) }
        val texts = Screen.settle(activity) { it.contains("two.mp3") }
        assertTrue(texts.toString(), texts.contains("two.mp3"))
        // The screen uses the application's container, so the test checks that holder and stops it
        // at the end.
        val holder = (context as FyloApplication).appContainer.audioPlayer
        idleUntil { holder.state.value.hasQueue() }
        assertEquals(listOf("one.mp3", "two.mp3"), holder.state.value.queue.map { it.name })
        assertFalse(back)
        holder.stop()
    }

    /** Job: the image viewer (route viewer_image/{path}) swipes through the folder's images. */
    @Test
    fun imageViewerListsTheFolderImagesFromTheOpenedOne() {
        val dir = File(context.cacheDir, "photos").apply { deleteRecursively(); mkdirs() }
        listOf("b.png", "a.png", "c.png").forEach { png(File(dir, it)) }
        // The text file must not appear among the folder's images.
        File(dir, "readme.txt").writeText("x")
        val opened = File(dir, "b.png").absolutePath
        // The empty list means no playlist is handed over, so the folder listing is used.
        val vm = ImageViewerViewModel(AppContainer(context).storage, opened, emptyList())
        idleUntil { vm.uiState.value.imagePaths.isNotEmpty() }
        assertEquals(listOf("a.png", "b.png", "c.png"), vm.uiState.value.imagePaths.map { it.name })
        assertEquals(1, vm.uiState.value.currentIndex)

        // A playlist handed over by a list screen wins over the folder.
        val handed = ImageViewerViewModel(AppContainer(context).storage, opened, listOf(File(dir, "c.png").absolutePath, opened))
        idleUntil { handed.uiState.value.imagePaths.isNotEmpty() }
        // A handed playlist keeps its given order (c before b), unsorted, and the index is where
        // the opened file sits in it.
        assertEquals(listOf("c.png", "b.png"), handed.uiState.value.imagePaths.map { it.name })
        assertEquals(1, handed.uiState.value.currentIndex)

        val activity = Screen.show { ImageViewerScreen(opened, onBack = {}, onEdit = {}) }
        // Fit, Fill and Original must be among the screen's texts next to the file name.
        val texts = Screen.settle(activity) { it.contains("b.png") && it.contains("Fit") }
        assertTrue(texts.toString(), texts.containsAll(listOf("b.png", "Fit", "Fill", "Original")))
    }

    /** Job: the video player (route viewer_video/{path}) opens a video and keeps its place for resuming. */
    @Test
    fun videoPlayerOpensAndSavesTheResumePosition() {
        val dir = File(context.cacheDir, "videos").apply { deleteRecursively(); mkdirs() }
        val first = File(dir, "a.mp4").apply { writeBytes(ByteArray(32)) }
        File(dir, "b.mp4").writeBytes(ByteArray(32))
        // Both files must be listed, the opened one included, as absolute paths in the order a
        // then b.
        assertEquals(listOf(first.absolutePath, File(dir, "b.mp4").absolutePath), first.absolutePath.siblingVideoPaths())
        val activity = Screen.show { VideoPlayerScreen(first.absolutePath, onBack = {}) }
        val texts = Screen.settle(activity) { it.contains("a.mp4") }
        assertTrue(texts.toString(), texts.contains("a.mp4"))

        // Leaving the player saves the position the seek bar shows; a finished video clears it.
        val saver = PlaybackPositionStore(context)
        val player = ExoPlayer.Builder(context).build()
        val listener = object : androidx.media3.common.Player.Listener {}
        player.addListener(listener)
        // Disposing with a seek-bar position of 42_000 must store that position under "key".
        PlayerDisposable(true, saver, "key", player, listener, mutableStateOf<Long?>(42_000L)).dispose()
        assertEquals(42_000L, saver.load("key"))
        saver.clear("key")
        // After clear, load gives 0L rather than null.
        assertEquals(0L, saver.load("key"))
    }
}
