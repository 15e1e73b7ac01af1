package unnamed

/** The open browser tabs in order, and the id of the active one (empty when none is stored). */
data class TabsState(
    val tabs: List<NamedPair> = emptyList(),
    val activeTabId: String = "",
) {
    val activeTab: NamedPair? get() = tabs.firstOrNull { it.id == activeTabId }
    val selectedTabId: String get() = activeTabId
}
