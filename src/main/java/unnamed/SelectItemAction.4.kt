/*
 * Callback that selects the held row's key as a source in the container's chat service.
 */
package unnamed

private class SelectItemAction(
    private val container: AppContainer,
    private val item: SourceRow,
) : () -> Unit {
    override fun invoke() = container.chatService.selectSource(item.key)
}
