package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Hand-over between a list screen and a viewer: the list stashes the paths it shows, anchored at
 * the one opened, and the viewer takes them once so swiping follows that list.
 */
class ViewerSession {
    val playlistState = MutableStateFlow<ViewerPlaylist?>(null)
}
