package unnamed

import kotlinx.coroutines.CoroutineScope

// Yields null when the volumes can't be read.
suspend fun CoroutineScope.VolumesLoader(
    appContainer: AppContainer,
): List<Any?>? =
    runCatching<List<Any?>> {
        // An empty result stays an empty list; only a thrown failure gives null.
        appContainer.fileRepository.discoverVolumes()
    }.getOrNull()
