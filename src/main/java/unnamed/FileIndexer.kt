package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Whether root (su) is reachable, shown on the restricted-folder screen beside the Shizuku status;
 * [refresh] forgets the cached answer and probes again.
 */
class FileIndexer(private val scope: CoroutineScope) {
    private val _rootAvailable = MutableStateFlow(SuShell.granted == true)
    val rootAvailable: StateFlow<Boolean> = _rootAvailable.asStateFlow()

    fun refresh() {
        scope.launch(Dispatchers.IO) {
            SuShell.reset()
            _rootAvailable.value = SuShell.checkRoot()
        }
    }
}
