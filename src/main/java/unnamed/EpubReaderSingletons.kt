package unnamed

import androidx.compose.runtime.Composable

/** Composable lambdas shared by the EPUB reader screen. */
object EpubReaderSingletons {

    /**
     * Each lambda is built once when this object initialises, so every read returns the same
     * instance rather than a new lambda.
     */
    val backButtonLambda: @Composable () -> Unit = {
        Icon(DirectionalIcons.back, contentDescription = "Back")
    }

    /**
     * Unlike the other icons, this description comes from string resources, so it is looked up
     * each time the lambda composes.
     */
    val navigationIconLambda: @Composable () -> Unit = {
        Icon(DefaultIcons.navigation, contentDescription = stringResource(R.string.navigation_description))
    }

    val searchInBookIconLambda: @Composable () -> Unit = {
        Icon(DefaultIcons.search, contentDescription = "Search in book")
    }

    val contentsLambda: @Composable () -> Unit = {
        Icon(DirectionalIcons.contents, contentDescription = "Contents")
    }

    val bookmarksLambda: @Composable () -> Unit = {
        Icon(DefaultIcons.bookmarks, contentDescription = "Bookmarks")
    }

    val readingSettingsLambda: @Composable () -> Unit = {
        Icon(DefaultIcons.readingSettings, contentDescription = "Reading settings")
    }

    val removeBookmarkLambda: @Composable () -> Unit = {
        Icon(DefaultIcons.removeBookmark, contentDescription = "Remove bookmark")
    }

    val searchInBookLambda: @Composable () -> Unit = {
        Text("Search in book")
    }

    /**
     * The RowScope receiver lets these be passed to content slots that run inside a row.
     */
    val previousLambda: @Composable RowScope.() -> Unit = {
        Text(text = "Previous")
    }

    val bookmarkSpotLambda: @Composable () -> Unit = {
        Icon(DefaultIcons.addBookmark, contentDescription = "Bookmark this spot")
    }

    val nextLambda: @Composable RowScope.() -> Unit = {
        Text(text = "Next")
    }

    val serifLambda: @Composable RowScope.() -> Unit = {
        Text(text = "Serif")
    }

    val sansLambda: @Composable RowScope.() -> Unit = {
        Text(text = "Sans")
    }
}
