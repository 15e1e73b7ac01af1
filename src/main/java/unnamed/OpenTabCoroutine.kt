package unnamed

suspend fun openTabCoroutine(
    container: AppContainer,
    path: String
) {
    // Passes the string to tabRepository.openTab unchanged, with no checks.
    container.tabRepository.openTab(path)
}
