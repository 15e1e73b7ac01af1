/*
 * Lists every tag from the tag repository's state with a count of its files, and switches in place
 * to one tag's files when the tag is tapped. Which tag is open is kept as a saveable id, so it
 * survives recreation, and is looked up again on each state change; the top bar, the back gesture
 * and the list all read it.
 */
package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File

/**
 * The Tools tab's Tags tile: every tag made in the tag picker, with how many files carry it. A tag
 * opens the list of its files; a file opens as it does from the browser.
 */
@Composable
fun TagsScreen(onBack: () -> Unit, onOpenFile: (FileEntry) -> Unit) {
    val container = LocalAppContainer.current
    val state by container.tagRepository.state.collectAsStateWithLifecycle()
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    // A tag deleted while open resolves to null, which returns the screen to the tag list.
    val open = state.tags.firstOrNull { it.id == openId }
    // The count and the file list come from scanning every path's tags and sorting the matching
    // paths as text; a tag no path carries shows "0 files".
    fun pathsOf(tag: Tag) = state.tagsByPath.filterValues { tags -> tags.any { it.id == tag.id } }.keys.sorted()
    // Back first closes an open tag and only reaches onBack when the tag list is shown; the top
    // bar's arrow follows the same order.
    BackHandler(enabled = open != null) { openId = null }
    Scaffold(
        topBar = { ToolTopBar(open?.name ?: stringResource(R.string.tool_tags_title)) { if (open != null) openId = null else onBack() } },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        if (state.tags.isEmpty()) {
            EmptyState("No tags yet", "Select files in the Files tab and tag them.", Modifier.fillMaxSize().padding(padding))
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = padding) {
            if (open == null) {
                items(state.tags, key = { it.id }) { tag ->
                    ListItem(
                        headlineContent = { Text(tag.name, color = tag.color.color) },
                        supportingContent = { Text("${pathsOf(tag).size} files") },
                        modifier = Modifier.clickable { openId = tag.id },
                    )
                }
            } else {
                // Tapping a path looks it up through storage; a path that storage cannot find
                // opens nothing.
                items(pathsOf(open), key = { it }) { path ->
                    ListItem(
                        headlineContent = { Text(File(path).name) },
                        supportingContent = { Text(path) },
                        modifier = Modifier.clickable { container.storage.findEntry(path)?.let(onOpenFile) },
                    )
                }
            }
        }
    }
}
