/*
 * Provides fixed composable lambdas for an audio-to-text screen: a title, a back icon, a lazy-list
 * hero item, the contents of several buttons and a list-item thumbnail. Each one is a val on an
 * object, so it is created once and the same lambda instance is passed on every recomposition.
 * Most RowScope lambdas lay out an icon, the standard button icon spacing, and then a label.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object AudioToTextComposables {
    /**
     * The style is read from MaterialTheme at composition time, so it follows whatever theme wraps
     * the caller.
     */
    val titleLambda: (@Composable () -> Unit) = {
        Text(
            text = "Audio to text",
            style = MaterialTheme.typography.titleLarge
        )
    }

    /**
     * Only this icon has a contentDescription because no text sits beside it; the icons in the
     * buttons use null since their labels already describe them.
     */
    val backIconLambda: (@Composable () -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * The LazyItemScope receiver means this lambda can only be invoked as lazy list item content;
     * it simply delegates to audioToTextHero.
     */
    val columnLambda: (@Composable LazyItemScope.() -> Unit) = {
        audioToTextHero()
    }

    /**
     * No size modifier, so the icon keeps Icon's default size, unlike the Copy and Save icons,
     * which are shrunk to 18dp.
     */
    val chooseFileLambda: (@Composable RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.AudioFile,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
        Text("Choose an audio file")
    }

    val copyButtonLambda: (@Composable RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
        Text("Copy")
    }

    val saveTxtLambda: (@Composable RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Save,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
        Text("Save .txt")
    }

    val recheckLambda: (@Composable RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
        Text("Recheck")
    }

    val pauseLambda: (@Composable RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Pause,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
        Text("Pause")
    }

    /**
     * The Resume button is drawn with the Download icon, not a play icon.
     */
    val resumeLambda: (@Composable RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
        Text("Resume download")
    }

    /**
     * This is text only, with no icon or spacer.
     */
    val detailsLambda: (@Composable RowScope.() -> Unit) = {
        Text("Details")
    }

    /**
     * A 60dp box centres a 30dp icon, which leaves 15dp on each side.
     */
    val itemLambda: (@Composable () -> Unit) = {
        Box(
            modifier = Modifier.size(60.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.AudioFile,
                contentDescription = null,
                modifier = Modifier.size(30.dp)
            )
        }
    }
}
