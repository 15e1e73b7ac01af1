package unnamed

internal suspend fun releaseStorageAndAwaitReady(container: AppContainer) {
    // The probe is released before waiting for USB storage to be ready.
    container.storageProbe.release()
    container.usbStorage.awaitReady()
}
