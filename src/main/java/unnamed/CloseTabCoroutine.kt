package unnamed

suspend fun closeTabCoroutine(
    container: AppContainer,
    id: String
) {
    // Passes the string to tabRepository.closeTab unchanged, with no checks.
    container.tabRepository.closeTab(id)
}
