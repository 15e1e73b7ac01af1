/*
 * Reads a text file aloud on a composition's coroutine scope. readAloud loads the text on the IO
 * dispatcher, sets the path as the reader's progress key, then speaks. rememberViewerController
 * keeps one controller per composition and shuts the reader down when it leaves.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the viewer scaffold's menu starts: reading a text file aloud. */
class ViewerController(context: Context, private val scope: CoroutineScope) {
    val readAloud = DeviceReadAloud(context)

    /** Reads the text of the file at [path] aloud, from its start. */
    fun readAloud(path: String) {
        scope.launch {
            val text = withContext(Dispatchers.IO) {
                // Makes a single read into a 100_000-character buffer, so only what that read
                // returns is spoken. A result of -1 or any failure gives an empty string.
                runCatching { File(path).bufferedReader().use { r -> CharArray(100_000).let { String(it, 0, r.read(it).coerceAtLeast(0)) } } }
                    .getOrDefault("")
            }
            readAloud.progressKey = path
            readAloud.speak(text)
        }
    }

    fun stop() = readAloud.stop()
}

@Composable
fun rememberViewerController(): ViewerController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val controller = remember { ViewerController(context, scope) }
    DisposableEffect(controller) { onDispose { controller.readAloud.shutdown() } }
    return controller
}
