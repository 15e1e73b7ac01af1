package unnamed

/**
 * Makes the same documentParser snapshot call as saveToStoreCoroutine.
 */
suspend fun saveToStoreRetryCoroutine(store: AppContainer, path: String) {
    store.documentParser.snapshot(path)
}
