/*
 * Navigates to the "pro" route and, in the same navigation, pops the back stack up to the
 * "image_enhancer" entry before pushing pro.
 */
package unnamed

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder
import kotlinx.coroutines.CoroutineScope

internal class ImageEnhancerProSetup(private val navHost: NavHostController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        navHost.navigate("pro", ::configureImageEnhancer)
    }

    /**
     * Setting inclusive also removes the image_enhancer entry itself, so Back from pro skips that
     * screen.
     */
    private fun enableProFlag(flags: PopUpToBuilder) {
        flags.inclusive = true
    }

    private fun configureImageEnhancer(builder: NavOptionsBuilder) {
        builder.popUpTo("image_enhancer", ::enableProFlag)
    }
}
