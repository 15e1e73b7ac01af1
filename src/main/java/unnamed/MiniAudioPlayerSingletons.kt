/*
 * Holds two composable lambdas as object properties, so each is a single instance reused across
 * calls. Each one draws a rounded Material icon with a content description from string resources.
 */
package unnamed

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

public object MiniAudioPlayerSingletons {
    /**
     * Sound-wave icon at 21 dp, described by the preview-sound string.
     */
    public val largeIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.GraphicEq,
            contentDescription = stringResource(R.string.preview_sound),
            modifier = Modifier.size(21.dp),
        )
    }

    /**
     * Tune icon at 19 dp, described by the settings string.
     */
    public val smallIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Tune,
            contentDescription = stringResource(R.string.action_settings),
            modifier = Modifier.size(19.dp),
        )
    }
}
