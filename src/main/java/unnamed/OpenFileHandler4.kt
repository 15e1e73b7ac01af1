/*
 * Sends each selected FileEntry to NavHostRoutes.openFile along with the fourteen values fixed at
 * construction. invoke simply delegates to onFileSelected, which makes that one call. The
 * MutableState holders are shared by reference, so any writes openFile makes to them reach the
 * creating code.
 */
package unnamed

/**
 * The (FileEntry) -> Unit supertype lets this object be used as a plain file callback.
 */
class OpenFileHandler4(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val container: AppContainer,
    private val settings: FyloSettings,
    private val context: android.content.Context,
    private val installStatus: androidx.compose.runtime.MutableState<InstallRequestStatus?>,
    private val pairState1: androidx.compose.runtime.MutableState<kotlin.Pair<FileEntry, Boolean>?>,
    private val pairState2: androidx.compose.runtime.MutableState<kotlin.Pair<FileEntry, Boolean>?>,
    private val flag1: androidx.compose.runtime.MutableState<Boolean>,
    private val pathState: androidx.compose.runtime.MutableState<String>,
    private val flag2: androidx.compose.runtime.MutableState<Boolean>,
    private val navHost: androidx.navigation.NavHostController,
    private val excludedFolders: androidx.compose.runtime.State<kotlin.collections.Set<String>>,
    private val flag3: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedFile: androidx.compose.runtime.MutableState<FileEntry?>,
) : (FileEntry) -> Unit {
    fun onFileSelected(file: FileEntry) {
        // Arguments go by position. The two pair states and the three flags each share a type, so
        // reordering them compiles silently but routes state to the wrong parameter.
        NavHostRoutes.openFile(
            scope, container, settings, context, installStatus,
            pairState1, pairState2, flag1, pathState,
            flag2, navHost, excludedFolders, flag3, selectedFile, file,
        )
    }

    override fun invoke(p1: FileEntry) = onFileSelected(p1)
}
