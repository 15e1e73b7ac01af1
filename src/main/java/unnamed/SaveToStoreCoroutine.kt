package unnamed

/**
 * Asks the container's documentParser to snapshot the given path.
 */
suspend fun saveToStoreCoroutine(store: AppContainer, path: String) {
    store.documentParser.snapshot(path)
}
