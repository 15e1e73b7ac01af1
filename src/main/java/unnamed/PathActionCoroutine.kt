package unnamed

suspend fun pathActionCoroutine(
    container: AppContainer,
    it: String
) {
    // Passes the string to tabRepository.selectTab unchanged, with no checks.
    container.tabRepository.selectTab(it)
}
