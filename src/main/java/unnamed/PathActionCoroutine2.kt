package unnamed

suspend fun pathActionCoroutine2(
    container: AppContainer,
    it: String
) {
    // Passes the string to photoSearch.closeTab unchanged, with no checks.
    container.photoSearch.closeTab(it)
}
