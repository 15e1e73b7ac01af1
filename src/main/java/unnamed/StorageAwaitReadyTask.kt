package unnamed

internal suspend fun releaseStorageAndAwaitReady(container: AppContainer) {
    // The voice engine is released before waiting for its model pack to be ready.
    container.voiceGenerator.release()
    container.kokoroPack.awaitReady()
}
