package unnamed

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import coil3.ImageLoader

/** Values FyloRoot provides to every screen from the settings, Pro state and the container. */
val LocalFolderIconStyle: ProvidableCompositionLocal<FolderIconStyle> = compositionLocalOf { FolderIconStyle.YELLOW }
val LocalFolderAccentEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }
val LocalViewPreferences: ProvidableCompositionLocal<DefaultView> = compositionLocalOf { DefaultView.LIST }
val LocalFavoritePaths: ProvidableCompositionLocal<Set<String>> = compositionLocalOf { emptySet() }
val LocalFolderStyles: ProvidableCompositionLocal<Map<String, FolderAppearance>> = compositionLocalOf { emptyMap() }
val LocalLayout: ProvidableCompositionLocal<DefaultView> = compositionLocalOf { DefaultView.LIST }
val LocalSortOrder: ProvidableCompositionLocal<FileSort> = compositionLocalOf { FileSort() }
val LocalIconPack: ProvidableCompositionLocal<IconPack> = compositionLocalOf { IconPack.ORIGINAL }
val LocalThumbnailLoader: ProvidableCompositionLocal<ImageLoader> =
    staticCompositionLocalOf { error("No thumbnail loader provided") }

/** The sort order screens start from: the default sort of the settings. */
fun sortOrderOf(settings: FyloSettings): FileSort = settings.defaultSort
