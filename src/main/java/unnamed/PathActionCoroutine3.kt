package unnamed

suspend fun pathActionCoroutine3(
    container: AppContainer,
    it: String
) {
    // Passes the string to tabRepository.openTab unchanged, with no checks.
    container.tabRepository.openTab(it)
}
