/*
 * Draws a one-line title from the 1-based position and the name, so index 0 with "a.mp3" shows "1
 * · a.mp3". A null name leaves "1 · ", and text wider than 200dp is ellipsized.
 */
package unnamed

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class IndexedTitleContent(
    private val index: Int,
    private val name: String?,
) {

    @Composable
    fun drawTitle() {
        Text(
            text = "${index + 1} · ${name.orEmpty()}",
            modifier = Modifier.widthIn(max = 200.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
