package unnamed

suspend fun pathActionCoroutine(
    container: AppContainer,
    it: String
) {
    // Passes the string to photoSearch.selectTab unchanged, with no checks.
    container.photoSearch.selectTab(it)
}
