package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.ImageLoader
import coil3.compose.AsyncImage
import java.io.File

/**
 * The thumbnail of an entry in a file row: images are loaded through [loader] (the app's shared
 * thumbnail loader), everything else shows its file icon.
 */
@Composable
fun FileThumbnail(entry: FileEntry, loader: ImageLoader, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        if (!entry.isDirectory && entry.category == FileCategory.IMAGE && entry.path !in LocalLockedPaths.current) {
            // content URIs stay strings for the loader, plain paths become File objects.
            val model = if (entry.path.startsWith("content://")) entry.path else File(entry.path)
            AsyncImage(
                model = model,
                contentDescription = null,
                imageLoader = loader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            FileIconContent(entry, LocalFolderIconStyle.current, Modifier.fillMaxSize())
        }
    }
}
