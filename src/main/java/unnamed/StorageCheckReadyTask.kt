package unnamed

internal suspend fun releaseStorageAndCheckReady(container: AppContainer) {
    // The voice engine is released before its model pack is checked.
    container.voiceGenerator.release()
    container.kokoroPack.checkReady()
}
