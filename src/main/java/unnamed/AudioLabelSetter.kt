/*
 * Sets an item's content description to the title and subtitle joined by a comma; a null subtitle
 * becomes empty, so "Track 2" alone reads "Track 2, ".
 */
package unnamed

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class AudioLabelSetter(
    private val title: String,
    private val subtitle: String?,
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(receiver: SemanticsPropertyReceiver) {
        with(receiver) { writeLabel() }
    }

    private fun SemanticsPropertyReceiver.writeLabel() {
        contentDescription = "$title, ${subtitle.orEmpty()}"
    }
}
