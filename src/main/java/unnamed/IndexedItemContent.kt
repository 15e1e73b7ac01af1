package unnamed

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics

private class IndexedItemContent(
    private val uris: List<Uri>,
    private val selectedIndex: Int,
    private val names: List<String?>,
    private val type: MediaType,
    private val onClick: (Int) -> Unit,
) {

    @Composable
    fun LazyItemScope.drawItem(index: Int) {
        val item = uris[index]
        val isSelected = index == selectedIndex
        // Position is one-based over names.size: index 2 with five names gives 3 and 5.
        val label = stringResource(
            R.string.picked_file_position,
            index + 1,
            names.size,
        )
        // Audio rows get a spoken label and a title; every other type goes to Strip.
        if (type == MediaType.AUDIO) {
            val name = item.rememberDisplayName()
            // Keyed on label and name, so the setter is rebuilt only when either changes.
            val modifier = Modifier.semantics(properties = remember(label, name) { AudioLabelSetter(label, name) })
            AudioOutlinedItem(
                isSelected = isSelected,
                onClick = remember(onClick, index) { IndexClickAction(onClick, index) },
                label = { IndexedTitleContent(index, name).drawTitle() },
                modifier = modifier,
                leadingIcon = { AudioLeadingIcon() },
            )
        } else {
            Strip(
                uri = item,
                type = type,
                index = index,
                isSelected = isSelected,
                label = label,
                onClick = remember(onClick, index) { VideoIndexClickAction(onClick, index) },
            )
        }
    }
}
