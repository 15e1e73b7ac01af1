/*
 * An immutable snapshot of one pane's tabs, listing, loading flags and selection.
 */
package unnamed

data class PaneState(
  val tabs: List<String>,
  val activeTab: Int = 0,
  val entries: List<FileEntry> = emptyList(),
  val loading: Boolean = true,
  val refreshing: Boolean = false,
  val error: String? = null,
  val selection: Set<String> = emptySet(),
) {
  val hasSelection: Boolean get() = selection.isNotEmpty()
  /**
   * Falls back to the last tab when activeTab is out of range, and to "" when there are no tabs.
   */
  val activeTitle: String get() = tabs.getOrNull(activeTab) ?: tabs.lastOrNull().orEmpty()
}
