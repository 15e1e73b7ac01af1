package unnamed

suspend fun selectTabCoroutine(
    container: AppContainer,
    id: String
) {
    // Passes the string to tabRepository.selectTab unchanged, with no checks.
    container.tabRepository.selectTab(id)
}
