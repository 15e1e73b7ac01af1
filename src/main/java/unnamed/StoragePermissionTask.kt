/*
 * Suspend callback that ignores its scope and calls openDrawer with the navigation controller and
 * context given at construction.
 */
package unnamed

import android.content.Context
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

class StoragePermissionTask(
    private val view: NavHostController,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        openDrawer(view, context)
    }
}
