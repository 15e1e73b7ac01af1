/*
 * Holds the EPUB reader's icon and label composables as fixed lambdas in one object, so every use
 * shares the same instance. Icons carry content descriptions for accessibility. The navigation
 * icon takes its description from a string resource; all other text is fixed English. Lambdas
 * typed with a RowScope receiver fit row-based content slots such as Material3 button content.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.rounded.BookmarkAdd
import androidx.compose.material.icons.rounded.Bookmarks
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FormatSize
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource


/** Composable lambdas shared by the EPUB reader screen. */
object EpubReaderSingletons {

    val backButtonLambda: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
    }

    /**
     * stringResource reads the current configuration, so this description follows the device
     * locale, unlike the other entries here.
     */
    val navigationIconLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.Menu, contentDescription = stringResource(R.string.navigation_description))
    }

    val searchInBookIconLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.Search, contentDescription = "Search in book")
    }

    val contentsLambda: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.List, contentDescription = "Contents")
    }

    val bookmarksLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.Bookmarks, contentDescription = "Bookmarks")
    }

    val readingSettingsLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.FormatSize, contentDescription = "Reading settings")
    }

    val removeBookmarkLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.Delete, contentDescription = "Remove bookmark")
    }

    /**
     * Text label for the same action as searchInBookIconLambda, for slots that show words instead
     * of an icon.
     */
    val searchInBookLambda: @Composable () -> Unit = {
        Text("Search in book")
    }

    /**
     * RowScope receiver matches the content slot of Material3 buttons; Next below has the same
     * shape.
     */
    val previousLambda: @Composable RowScope.() -> Unit = {
        Text(text = "Previous")
    }

    val bookmarkSpotLambda: @Composable () -> Unit = {
        Icon(Icons.Rounded.BookmarkAdd, contentDescription = "Bookmark this spot")
    }

    val nextLambda: @Composable RowScope.() -> Unit = {
        Text(text = "Next")
    }

    /**
     * Serif and Sans are labels for the two reading font choices.
     */
    val serifLambda: @Composable RowScope.() -> Unit = {
        Text(text = "Serif")
    }

    val sansLambda: @Composable RowScope.() -> Unit = {
        Text(text = "Sans")
    }
}
