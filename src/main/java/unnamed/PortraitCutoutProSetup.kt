/*
 * Navigates to the "pro" route and, in the same navigation, pops the back stack up to the
 * "portrait_cutout" entry before pushing pro.
 */
package unnamed

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder
import kotlinx.coroutines.CoroutineScope

internal class PortraitCutoutProSetup(private val navHost: NavHostController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        navHost.navigate("pro", ::configurePortraitCutout)
    }

    private fun configurePortraitCutout(builder: NavOptionsBuilder) {
        builder.popUpTo("portrait_cutout", ::enableProFlag)
    }

    /**
     * Setting inclusive also removes the portrait_cutout entry itself, so Back from pro skips that
     * screen.
     */
    private fun enableProFlag(flags: PopUpToBuilder) {
        flags.inclusive = true
    }
}
