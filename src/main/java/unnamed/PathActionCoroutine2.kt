package unnamed

suspend fun pathActionCoroutine2(
    container: AppContainer,
    it: String
) {
    // Passes the string to tabRepository.closeTab unchanged, with no checks.
    container.tabRepository.closeTab(it)
}
