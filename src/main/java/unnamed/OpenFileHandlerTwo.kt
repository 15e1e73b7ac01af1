/*
 * Adapts openFile to a (FileEntry) -> Unit callback that captures fourteen values once and
 * forwards them with each given entry.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/**
 * State holders are kept as objects, not read values, so openFile can see changes made after this
 * handler is built.
 */
class OpenFileHandlerTwo(
    private val scope: CoroutineScope,
    private val appContainer: AppContainer,
    private val settings: FyloSettings,
    private val context: Context,
    private val installStatus: MutableState<InstallStatus>,
    private val pairStateOne: MutableState<Pair<FileEntry, Boolean>>,
    private val pairStateTwo: MutableState<Pair<FileEntry, Boolean>>,
    private val flagState: MutableState<Boolean>,
    private val pathState: MutableState<String>,
    private val flagStateTwo: MutableState<Boolean>,
    private val view: NavHostController,
    private val selectedNames: State<Set<String>>,
    private val flagStateThree: MutableState<Boolean>,
    private val selectedFile: MutableState<FileEntry>,
) : (FileEntry) -> Unit {
    override fun invoke(entry: FileEntry) {
        // Arguments follow openFile's parameter order with the entry last; swapping same-typed
        // ones, like the three flag states, would still compile.
        openFile(
            scope, appContainer, settings, context, installStatus,
            pairStateOne, pairStateTwo, flagState, pathState,
            flagStateTwo, view, selectedNames, flagStateThree, selectedFile, entry
        )
    }

}
