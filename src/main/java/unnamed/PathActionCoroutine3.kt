package unnamed

suspend fun pathActionCoroutine3(
    container: AppContainer,
    it: String
) {
    // Passes the string to photoSearch.openTab unchanged, with no checks.
    container.photoSearch.openTab(it)
}
