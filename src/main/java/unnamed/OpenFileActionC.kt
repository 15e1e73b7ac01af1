/*
 * Exposes NavHostRoutes.openFile as a (FileEntry) -> Unit callback; the scope, container,
 * settings, context and every state holder are fixed at construction and forwarded with the entry
 * on each invoke.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/**
 * Keep the positional arguments in openFile's parameter order: the two Pair states and the three
 * Boolean flags share types, so a swap is not caught by the compiler.
 */
internal class OpenFileActionC(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val settings: FyloSettings,
    private val context: Context,
    private val installStatus: MutableState<InstallStatus>,
    private val pairsA: MutableState<Pair<FileEntry, Boolean>?>,
    private val pairsB: MutableState<Pair<FileEntry, Boolean>?>,
    private val flagA: MutableState<Boolean>,
    private val pathState: MutableState<String>,
    private val flagB: MutableState<Boolean>,
    private val navHost: NavHostController,
    private val hiddenSets: State<Set<String>>,
    private val flagC: MutableState<Boolean>,
    private val selectedEntry: MutableState<FileEntry?>,
) : (FileEntry) -> Unit {
    /**
     * Passing the holders lets openFile read values current at the time of the call.
     */
    override fun invoke(entry: FileEntry) {
        NavHostRoutes.openFile(
            scope, container, settings, context, installStatus, pairsA, pairsB,
            flagA, pathState, flagB, navHost, hiddenSets, flagC, selectedEntry, entry,
        )
    }
}
