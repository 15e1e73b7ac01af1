package unnamed

internal suspend fun releaseStorageAndCheckReady(container: AppContainer) {
    // The probe is released before USB storage readiness is checked.
    container.storageProbe.release()
    container.usbStorage.checkReady()
}
