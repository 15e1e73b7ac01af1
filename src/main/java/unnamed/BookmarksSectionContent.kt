/*
 * Supplies the dropdown menu body for a bookmarked entry as a composable that takes a ColumnScope,
 * which it ignores. It emits two items. The first reads open folder or open file depending on
 * isDirectory, and routes to onOpenPath or onOpenEntry to match. The second records the entry's
 * path inside a coroutine on scope. Both items set showMenu false before doing their work.
 */
package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BookmarksSectionContent(private val entry: FileEntry, private val onOpenPath: (String) -> Unit, private val onOpenEntry: (FileEntry) -> Unit, private val scope: CoroutineScope, private val appContainer: AppContainer, private val label: String, private val showMenu: androidx.compose.runtime.MutableState<Boolean>, private val snackbarHostState: SnackbarHostState) : @Composable (ColumnScope) -> Unit {
    @Composable
    override operator fun invoke(columnScope: ColumnScope) {
        composeBookmarksSection()
    }

    @Composable
    private fun composeBookmarksSection() {
        DropdownMenuItem(text = {
                    Text(
                        when {
                            entry.isDirectory -> stringResource(StringIds.openFolder)
                            else -> stringResource(StringIds.openFile)
                        }
                    )
                }, onClick = {
                    setOverlayValue(showMenu, false)
                    if (entry.isDirectory) onOpenPath(entry.path) else onOpenEntry(entry)
                })
        // Saves the entry's path, then shows the label in a snackbar
        DropdownMenuItem(text = HomeScreenLambdas.bodyTextLambda, onClick = {
                    setOverlayValue(showMenu, false)
                    scope.launch {
                        // The snackbar shows only after saveLastFolder returns. If saving throws,
                        // the launched coroutine fails and no snackbar appears.
                        saveLastFolder(appContainer.context, entry.path)
                        snackbarHostState.showSnackbar(label)
                    }
                }, leadingIcon = HomeScreenLambdas.labelLambda)
    }
}
